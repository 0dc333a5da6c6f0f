/*
 * Reads the active source and playlist id separately, so a failure in either read nulls only that
 * half of the pair.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.db.DesktopPlaylistSource

internal fun loadActivePlaylistAndId(db: DesktopDatabase): Pair<DesktopPlaylistSource?, String?> {
    val source = runCatching { db.getActivePlaylistSource() }.getOrNull()
    val playlistId = runCatching { db.getOrActivatePlaylist()?.first }.getOrNull()
    return source to playlistId
}
