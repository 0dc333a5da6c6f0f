/*
 * Marks a playlist active in the database, then updates the UI state on the Main dispatcher
 * through either the success path or the failure path.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppStrings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun switchActivePlaylist(
    database: DesktopDatabase,
    pl: DesktopDatabase.DesktopPlaylistRecord,
    onSourceChanged: (String) -> Unit,
    playlistsRev: MutableState<Int>,
    sourceMsg: MutableState<String>,
    strings: AppStrings
) {
    // Any exception from the database call is caught here, so a failure reaches sourceMsg instead
    // of propagating to the caller.
    val result = runCatching { database.setActivePlaylist(pl.id) }
    result.onSuccess {
        withContext(Dispatchers.Main) {
            applySourceChange(playlistsRev, sourceMsg, onSourceChanged, pl)
        }
    }
    // Only one of the two branches runs for a given result.
    result.onFailure { error ->
        withContext(Dispatchers.Main) {
            showSourceFailure(strings, error, sourceMsg)
        }
    }
}
