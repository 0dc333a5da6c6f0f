/*
 * Wraps persistTrackSelection as a no-argument callback that fixes the player component, coroutine
 * scope, database and stream URL, so a caller can invoke it later without those values.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

import kotlinx.coroutines.CoroutineScope

import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

internal class PersistTrackSelectionAction(
    private val mediaPlayerComponent: EmbeddedMediaPlayerComponent,
    private val libraryScope: CoroutineScope,
    private val db: DesktopDatabase,
    private val streamUrl: String,
) : () -> Unit {
    override fun invoke() {
        persistTrackSelection(mediaPlayerComponent, libraryScope, db, streamUrl)
    }
}
