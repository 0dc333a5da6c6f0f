/*
 * Saves an edited playlist locally, reloads its channels when an M3U address changes, then copies
 * the edit to the signed-in account. The local update and download share one runCatching block.
 * Any failure there skips cloud sync and reports the error on the main thread. Success clears the
 * source tombstone and passes the UI updates to the main-thread completion routine.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopM3uClient
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 编辑源保存与云端同步 */
suspend fun saveDesktopPlaylistEdit(
    target: DesktopDatabase.DesktopPlaylistRecord,
    eUrlState: MutableState<String>,
    db: DesktopDatabase,
    eNameState: MutableState<String>,
    eUserState: MutableState<String>,
    ePassState: MutableState<String>,
    accountClient: DesktopAccountClient?,
    strings: AppStrings,
    onSourceChanged: (String) -> Unit,
    eBusyState: MutableState<Boolean>,
    editTargetState: MutableState<DesktopDatabase.DesktopPlaylistRecord?>,
    playlistsRevState: MutableState<Int>,
    sourceMsgState: MutableState<String>,
) {
    // This check runs before the update overwrites the stored URL, so the old and new values can
    // still be compared; spaces added only at either end do not count as a change.
    val urlChanged = eUrlState.value.trim() != target.url
    runCatching {
        db.updatePlaylist(
            id = target.id,
            name = eNameState.value.trim(),
            url = eUrlState.value.trim(),
            username = eUserState.value.trim(),
            password = ePassState.value.trim(),
        )
        // Xtream sources are never downloaded again here. For example, renaming an M3U source
        // without changing its URL keeps its existing channels.
        if (target.type != "XTREAM" && urlChanged) {
            // The raw field value is normalized for the download, while the database stores the
            // trimmed value.
            val channels = DesktopM3uClient().download(
                UrlNormalizer.normalizeM3uUrl(eUrlState.value),
            )
            db.replacePlaylistChannels(target.id, channels)
        }
    }.onSuccess {
        if (accountClient != null && accountClient.state.value.signedIn) {
            // A null cloud id means no cloud copy matches, so only the local save takes effect.
            val cid = accountClient.desktopCloudIdFor(db, target)
            if (cid != null) {
                // Cloud sync failures are ignored; the local edit is already saved
                runCatching {
                    accountClient.editSource(
                        id = cid,
                        type = if (target.type == "XTREAM") "xtream" else "m3u",
                        name = eNameState.value.trim(),
                        url = eUrlState.value.trim(),
                        username = eUserState.value.trim().ifBlank { null },
                        password = ePassState.value.trim().ifBlank { null },
                    )
                }
            }
        }
        // This runs whatever the cloud call's outcome, keyed by the trimmed URL and username.
        desktopClearSourceTombstone(
            db,
            eUrlState.value.trim(),
            eUserState.value.trim(),
        )
        withContext(Dispatchers.Main) {
            finishSourceUpdate(
                strings,
                target,
                onSourceChanged,
                eBusyState,
                editTargetState,
                playlistsRevState,
                sourceMsgState,
                eNameState,
            )
        }
    }.onFailure { error ->
        withContext(Dispatchers.Main) {
            reportSourceUpdateFailure(strings, error, eBusyState, sourceMsgState)
        }
    }
}
