/*
 * Turns a series item into playback by writing Compose state holders that the player reads. It
 * tries three routes in order: episodes embedded under vod_episodes, episodes fetched from the
 * Xtream source's series info, or a single direct URL. Each route writes the display fields first
 * and the stream URL last. A route that finds no episode or URL writes nothing.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.series.normalizeEpisodesBySeason
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * episodeIndex is read as the requested episode and written back clamped to the queue; idx is
 * stored unchanged as the variant index.
 */
internal suspend fun playSeriesEpisode(
    item: Map<String, Any?>,
    idx: Int,
    db: DesktopDatabase,
    episodeIndex: MutableIntState,
    episodeQueue: MutableState<List<DesktopEpisodePlayback>>,
    playerSeries: MutableState<Map<String, Any?>?>,
    playerSeason: MutableState<String?>,
    playerTitle: MutableState<String>,
    playerLogo: MutableState<String>,
    playerVariantIndex: MutableIntState,
    startPositionMs: MutableState<Long>,
    playerStreamUrl: MutableState<String>,
) {
    val sid = UrlNormalizer.normalizeXtreamId(item["series_id"])
    val source = withContext(Dispatchers.IO) { loadPlaylistSource(db) }
    // Only Xtream sources can build episode URLs from credentials
    val src = source?.takeIf { it.type == "XTREAM" }

    val vodEps = item["vod_episodes"]
    if (vodEps is List<*> && src != null) {
        // Episodes with no season_num are grouped under season "1".
        val bySeason = vodEps.groupBy { (it as Map<*, *>)["season_num"]?.toString() ?: "1" }
        val creds = listOf(src.url, src.username, src.password)
        // The cover counts only if it starts with http in any letter case; otherwise the item's
        // image is used.
        val seriesCover = item["cover"]?.toString()?.takeIf { it.startsWith("http", ignoreCase = true) }
            ?: desktopMediaImage(item)
        val queue = buildDesktopEpisodeQueue(bySeason, creds, seriesCover, item["name"]?.toString().orEmpty())
        if (queue.isNotEmpty()) {
            // Clamps the requested index into the queue: with five episodes, 7 becomes 4 and -1
            // becomes 0.
            val ni = episodeIndex.value.coerceIn(0, queue.lastIndex)
            val ep = queue[ni]
            episodeQueue.value = queue
            episodeIndex.value = ni
            playerSeries.value = item
            playerSeason.value = ep.season
            playerTitle.value = ep.title
            // An episode with a blank logo shows the series cover instead.
            playerLogo.value = ep.logo.ifBlank { seriesCover }
            playerVariantIndex.value = idx
            startPositionMs.value = 0L
            playerStreamUrl.value = ep.url
        }
        // Returning here even for an empty queue means embedded episodes always skip the series
        // info request.
        return
    }

    if (sid.isNullOrBlank() || src == null) {
        // Without a series id or Xtream source, fall back to a direct stream URL
        val url = item["direct_url"]?.toString()?.takeIf { it.startsWith("http", ignoreCase = true) }
            ?: withContext(Dispatchers.IO) { resolveDirectUrl(db, item) }
        if (url != null) {
            // This route leaves the episode queue, series and season holders as they were.
            playerTitle.value = cleanMediaTitle(item["name"]?.toString().orEmpty())
            playerLogo.value = desktopMediaImage(item)
            playerVariantIndex.value = idx
            startPositionMs.value = 0L
            playerStreamUrl.value = url
        }
        return
    }

    // Failures while fetching series info are ignored
    runCatching {
        val info = withContext(Dispatchers.IO) { loadSeriesInfo(src, sid) }
        // Builds the season grouping from the fetched episodes, then follows the same steps as the
        // embedded route.
        val bySeason = normalizeEpisodesBySeason(info["episodes"])
        val seriesCover = item["cover"]?.toString()?.takeIf { it.startsWith("http", ignoreCase = true) }
            ?: desktopMediaImage(item)
        val creds = listOf(src.url, src.username, src.password)
        val queue = buildDesktopEpisodeQueue(bySeason, creds, seriesCover, item["name"]?.toString().orEmpty())
        if (queue.isNotEmpty()) {
            val ni = episodeIndex.value.coerceIn(0, queue.lastIndex)
            val ep = queue[ni]
            episodeQueue.value = queue
            episodeIndex.value = ni
            playerSeries.value = item
            playerSeason.value = ep.season
            playerTitle.value = ep.title
            playerLogo.value = ep.logo.ifBlank { seriesCover }
            playerVariantIndex.value = idx
            startPositionMs.value = 0L
            playerStreamUrl.value = ep.url
        }
    }
}
