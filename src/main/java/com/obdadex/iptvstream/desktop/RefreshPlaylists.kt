/*
 * Reloads the playlists and then their account info, running both on the IO dispatcher and writing
 * each result into Compose state as soon as it is ready.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshPlaylists(
    database: DesktopDatabase,
    playlistsState: MutableState<List<DesktopDatabase.DesktopPlaylistRecord>>,
    subInfoState: MutableState<Map<String, Map<String, Any?>>>
) {
    val loadedPlaylists = withContext(Dispatchers.IO) { loadPlaylists(database) }
    playlistsState.value = loadedPlaylists
    // This runs only after the playlists are published, so they show before the account lookups
    // finish.
    subInfoState.value = withContext(Dispatchers.IO) { loadSubInfo(playlistsState.value) }
}
