/*
 * Flips the playlist's merged flag in the database, then on the main dispatcher bumps the revision
 * counter so the list reloads and clears the message and current source.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun togglePlaylistMerged(
    db: DesktopDatabase,
    pl: DesktopDatabase.DesktopPlaylistRecord,
    onSourceChanged: (String) -> Unit,
    playlistsRev: MutableState<Int>,
    sourceMsg: MutableState<String>,
) {
    // A failed update is ignored; the list is refreshed either way.
    runCatching { db.setPlaylistMerged(pl.id, !pl.merged) }
    // Compose state is written on the main dispatcher, after the database call has returned.
    withContext(Dispatchers.Main) {
        playlistsRev.value += 1
        sourceMsg.value = ""
        onSourceChanged("")
    }
}
