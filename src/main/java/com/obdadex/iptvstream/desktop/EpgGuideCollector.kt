/*
 * Collects batches of visible channel maps and fetches short EPG data for channels that still lack
 * it, writing the results into a shared snapshot map. Each channel is filtered first: blank ids,
 * channels already cached or claimed in the shared in-flight set, and channels whose full guide
 * already has a current programme are all dropped. The remaining fetches run concurrently on IO,
 * and each one releases its in-flight claim when it finishes.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obdadex.iptvstream.desktop.epg.ChannelEpgData
import com.obdadex.iptvstream.desktop.epg.DesktopEpgManager
import com.obdadex.iptvstream.desktop.epg.EpgProgram
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * 可见频道的短 EPG 批量请求：
 *   - 跳过已缓存或正在请求的频道
 *   - 全局节目单中已有 [currentProgram] 的频道不再单独请求
 *   - 其余频道在 IO 上并发请求，有当前节目时写入缓存
 */
internal class EpgGuideCollector(
    private val base: String,
    private val shortEpg: SnapshotStateMap<String, ChannelEpgData>,
    private val shortEpgInflight: ConcurrentHashMap.KeySetView<String, Boolean>,
    private val epgManager: DesktopEpgManager,
    private val epgGuideState: MutableState<Map<String, List<EpgProgram>>>,
    private val epgUser: String,
    private val epgPass: String,
) : FlowCollector<List<Map<String, Any?>>> {
    override suspend fun emit(value: List<Map<String, Any?>>) {
        val todo = value.mapNotNull { ch ->
            val sid = UrlNormalizer.normalizeXtreamId(ch["stream_id"])
            if (sid.isBlank()) return@mapNotNull null
            val sk = "$base|$sid"
            // add returns false when another emission already holds this key, so one call both
            // tests and claims it.
            if (shortEpg.containsKey(sk) || !shortEpgInflight.add(sk)) {
                return@mapNotNull null
            }
            val epgId = ch["epg_channel_id"]?.toString().orEmpty()
            val g = epgGuideState.value
            if (epgId.isNotBlank() &&
                g.isNotEmpty() &&
                epgManager.channelEpg(g, epgId).currentProgram != null
            ) {
                // Releases the claim taken above, since no fetch will follow for this channel.
                shortEpgInflight.remove(sk)
                return@mapNotNull null
            }
            sid to ch
        }
        if (todo.isEmpty()) return
        coroutineScope {
            todo.map { (sid, _) ->
                val sk = "$base|$sid"
                async(Dispatchers.IO) {
                    try {
                        val data = epgManager.getChannelEpg(base, epgUser, epgPass, sid)
                        // Results without a current programme are not cached, so the channel is
                        // tried again on a later emission.
                        if (data.currentProgram != null) {
                            shortEpg[sk] = data
                        }
                    } finally {
                        // Runs even when the fetch throws, so a failed key can be requested again
                        // later.
                        shortEpgInflight.remove(sk)
                    }
                }
            }.awaitAll()
        }
    }
}
