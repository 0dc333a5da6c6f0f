/*
 * Ends a playback session when its Compose effect is disposed. It sets the shared disposed flag,
 * detaches the hierarchy and media listeners, writes a history entry when there is progress worth
 * keeping, and then stops, mutes and releases the VLC player. The safe calls let each step skip a
 * missing surface or player component.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.UrlNormalizer

import java.awt.Component
import java.awt.event.HierarchyListener

import kotlin.jvm.internal.Ref

import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

internal class PlaybackDisposable(
    private val disposed: Ref.BooleanRef,
    private val videoSurface: Component?,
    private val hierarchyListener: HierarchyListener,
    private val mediaPlayerComponent: EmbeddedMediaPlayerComponent?,
    private val mediaListener: MediaStateListener,
    private val isLive: Boolean,
    private val resumeSavePaused: () -> Boolean,
    private val scope: DisposableEffectScope,
    private val positionMs: MutableState<Long>,
    private val durationMs: MutableState<Long>,
    private val hasStarted: MutableState<Boolean>,
    private val db: DesktopDatabase,
    private val channelTitle: String,
    private val channelLogo: String,
    private val streamUrl: String,
    private val currentEpisodeQueue: State<List<Map<String, Any?>>>,
    private val currentSeriesItem: State<Map<String, Any?>?>,
) : DisposableEffectResult {
    override fun dispose() {
        // This is set before anything else, so other holders of the same ref can see that the
        // session is over.
        disposed.element = true
        videoSurface?.removeHierarchyListener(hierarchyListener)
        mediaPlayerComponent?.mediaPlayer()?.events()?.removeMediaPlayerEventListener(mediaListener)
        // History is saved when both position and duration are known, or for a live stream that
        // has started. For example, a video at 5000 of 60000 ms qualifies, and so does a live
        // stream at position 0 once hasStarted is true.
        if ((positionMs.value > 0L && durationMs.value > 0L) ||
            (isLive && hasStarted.value)
        ) {
            // When resumeSavePaused returns true, no history entry is written.
            if (!resumeSavePaused()) {
                // History is written synchronously; failures are ignored
                scope.run {
                    runCatching {
                        // The type is "live" for live streams, "episode" when an episode queue is
                        // present, and "video" otherwise. The series_id from the current series map is
                        // passed through UrlNormalizer.normalizeXtreamId.
                        db.recordHistory(
                            type = if (isLive) {
                                "live"
                            } else if (currentEpisodeQueue.value.isNotEmpty()) {
                                "episode"
                            } else {
                                "video"
                            },
                            title = channelTitle,
                            logo = channelLogo,
                            streamUrl = streamUrl,
                            positionMs = positionMs.value,
                            durationMs = durationMs.value,
                            seriesId = UrlNormalizer.normalizeXtreamId(currentSeriesItem.value?.get("series_id")),
                        )
                        // The entry just written goes up to the account as well.
                        pushRecordedHistory(db, streamUrl)
                    }
                }
            }
        }
        // This runs whether or not history was saved, and an Exception from stop, volume or
        // release is swallowed so it does not escape dispose.
        try {
            mediaPlayerComponent?.mediaPlayer()?.controls()?.stop()
            mediaPlayerComponent?.mediaPlayer()?.audio()?.setVolume(0)
            mediaPlayerComponent?.release()
        } catch (_: Exception) {
        }
    }
}
