/*
 * Makes one multiview cell heard or muted. VLC's audio calls may block and are made from its
 * callback thread, so the change runs on DesktopVlcAudioExecutor.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.layout.BoxScope
import uk.co.caprica.vlcj.player.base.MediaPlayer

/** Unmutes the cell's player when [on] (the heard cell) and mutes it otherwise. */
internal fun BoxScope.applyAudio(mp: MediaPlayer, on: Boolean) {
    DesktopVlcAudioExecutor.submit { mp.audio().isMute = !on }
}
