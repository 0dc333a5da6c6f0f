/*
 * Deletes a playlist through desktopDeletePlaylistEverywhere and reports the result on the main
 * dispatcher: success bumps the playlist revision, and failure shows an error message instead.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deletePlaylistAndReport(
    accountClient: DesktopAccountClient,
    db: DesktopDatabase,
    target: DesktopDatabase.DesktopPlaylistRecord,
    onSourceChanged: (String) -> Unit,
    strings: AppStrings,
    playlistsRev: MutableState<Int>,
    sourceMsg: MutableState<String>,
) {
    val deleted = desktopDeletePlaylistEverywhere(accountClient, db, target)
    withContext(Dispatchers.Main) {
        if (deleted) {
            playlistsRev.value += 1
            // Only deleting the active playlist clears the current source; deleting any other one
            // leaves it as is.
            if (target.isActive) {
                onSourceChanged("")
            }
        } else {
            // The revision is not bumped on failure, so the list keeps showing the playlist.
            sourceMsg.value = strings.sourceDeleteFailed
        }
    }
}
