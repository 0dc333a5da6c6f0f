/*
 * Restores the active playlist into Compose state, then prunes history; any exception is logged
 * rather than thrown.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppLogger

/**
 * Activates a playlist if needed and prunes old history. Returns the number of
 * removed history entries, or Unit when loading failed.
 */
internal suspend fun loadActivePlaylist(
    db: DesktopDatabase,
    activePlaylistId: MutableState<String>,
    activePlaylistName: MutableState<String>,
): Any {
    return try {
        // A null result leaves both states unchanged; otherwise first is the id and second the
        // name.
        db.getOrActivatePlaylist()?.let {
            activePlaylistId.value = it.first
            activePlaylistName.value = it.second
        }
        // Runs even when no playlist was found, but is skipped if activation throws.
        db.cleanupOldHistory()
    } catch (e: Exception) {
        AppLogger.e("Main", "Failed to load playlist", e)
        Unit
    }
}
