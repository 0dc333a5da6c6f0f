/*
 * Stores the audio and subtitle track the player has now for its stream, so the next open of the
 * same stream can pick them again.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

internal fun persistTrackSelection(
    component: EmbeddedMediaPlayerComponent,
    scope: CoroutineScope,
    db: DesktopDatabase,
    streamUrl: String,
) {
    val player = component.mediaPlayer()
    val audio = runCatching { player.audio().track() }.getOrNull()
    val subtitle = runCatching { player.subpictures().track() }.getOrNull()
    scope.launch(Dispatchers.IO) {
        runCatching { db.saveTrackSelection(streamUrl, audio?.toString(), subtitle?.toString()) }
    }
}
