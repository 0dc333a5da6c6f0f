/*
 * Records a successful source switch for the UI and passes the chosen playlist's name to the
 * callback.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal fun applySourceChange(
    playlistsRev: MutableState<Int>,
    sourceMsg: MutableState<String>,
    onSourceChanged: (String) -> Unit,
    pl: DesktopDatabase.DesktopPlaylistRecord
) {
    playlistsRev.value = playlistsRev.value + 1
    // Clears any failure text left over from an earlier attempt.
    sourceMsg.value = ""
    onSourceChanged(pl.name)
}
