/*
 * Relays one multiview cell's VLC player events into Compose state. When the stream starts
 * playing, the cell's audio setting is applied, the playing flag is set and the error flag is
 * cleared. When the stream fails, the error flag is set. A stop is only logged.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.obdadex.iptvstream.desktop.util.AppLogger

import javax.swing.SwingUtilities

import uk.co.caprica.vlcj.media.TrackType
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter

/**
 * Çoklu görünüm hücresinin oynatıcı olay dinleyicisi.
 */
class MultiviewCellListener(
    private val index: Int,
    private val ch: DesktopLiveChannelRef,
    private val audioNow: State<Boolean>,
    private val boxScope: BoxScope,
    private val playing: MutableState<Boolean>,
    private val streamError: MutableState<Boolean>,
) : MediaPlayerEventAdapter() {
    override fun playing(mp: MediaPlayer) {
        AppLogger.i("Multiview", "Hücre $index OYNUYOR: ${ch.name}")
        // audioNow is read when the event fires, so the current audio toggle applies rather than
        // the one at construction.
        boxScope.applyAudio(mp, audioNow.value)
        // The state writes are posted to the Swing event thread instead of being made on the
        // player's callback thread.
        SwingUtilities.invokeLater {
            playing.value = true
            streamError.value = false
        }
    }

    override fun elementaryStreamSelected(
        mp: MediaPlayer,
        type: TrackType,
        id: Int,
    ) {
        // The audio setting is applied again when an audio track is selected, because that
        // selection can come after playing has already fired.
        if (type == TrackType.AUDIO) {
            boxScope.applyAudio(mp, audioNow.value)
        }
    }

    override fun error(mp: MediaPlayer) {
        AppLogger.e(
            "Multiview",
            "Hücre $index VLC HATA (sağlayıcı reddetti / akış açılamadı): ${ch.name}",
        )
        SwingUtilities.invokeLater {
            // The playing flag is left unchanged; only a later playing event clears this error.
            streamError.value = true
        }
    }

    override fun stopped(mp: MediaPlayer) {
        AppLogger.w("Multiview", "Hücre $index durdu: ${ch.name}")
    }
}
