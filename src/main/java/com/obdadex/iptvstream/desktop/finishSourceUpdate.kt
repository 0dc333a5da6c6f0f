/*
 * Closes the source editor after a successful update: clears the busy flag and edit target, bumps
 * the revision so the list reloads, and shows the success message.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppStrings

internal fun finishSourceUpdate(
    strings: AppStrings,
    target: DesktopDatabase.DesktopPlaylistRecord,
    onSourceChanged: (String) -> Unit,
    eBusy: MutableState<Boolean>,
    editTarget: MutableState<DesktopDatabase.DesktopPlaylistRecord?>,
    playlistsRev: MutableState<Int>,
    sourceMsg: MutableState<String>,
    eName: MutableState<String>,
) {
    eBusy.value = false
    editTarget.value = null
    playlistsRev.value += 1
    sourceMsg.value = strings.sourceUpdated
    if (target.isActive) {
        // Only an active source is re-announced, under its trimmed edited name, so "  News "
        // becomes "News".
        onSourceChanged(eName.value.trim())
    }
}
