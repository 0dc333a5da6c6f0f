/*
 * Passes one cloud watched entry, with its removed flag and timestamp, to the database merge for a
 * profile.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal suspend fun mergeWatched(
    db: DesktopDatabase,
    entry: DesktopAccountClient.CloudWatchedEntry,
    pid: String,
) {
    db.mergeRemoteWatched(entry.key, entry.title, entry.seriesId, entry.epId, entry.removed, entry.at, pid)
}
