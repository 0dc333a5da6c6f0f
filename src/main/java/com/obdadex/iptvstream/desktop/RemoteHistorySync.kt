/*
 * Merges one cloud history entry into the local database for profile pid, either as a
 * timestamp-guarded delete or as an upsert.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

/**
 * Applies a pulled history entry to the local DB. Positions arrive in seconds and are
 * stored in ms; a "series" remote entry is stored with category "episode", anything
 * else as "video".
 *
 * A remote removal only applies when it is newer than the local row.
 */
internal suspend fun applyRemoteHistory(
    h: DesktopAccountClient.CloudHistoryEntry,
    db: DesktopDatabase,
    pid: String,
) {
    if (h.removed) {
        // Strictly newer only: with equal timestamps the local row stays.
        if (h.at > db.historyTimestamp(h.url, pid)) db.applyRemoteHistoryDelete(h.url, pid, h.at)
    } else {
        val category = if (h.kind.equals("SERIES", ignoreCase = true)) "episode" else "video"
        // Example: pos 12.5 becomes 12500 ms, and toLong drops any fraction of a ms. The id falls
        // back from seriesId to contentId to empty.
        db.upsertRemoteHistory(
            h.title, h.logo, h.url, category,
            (h.pos * 1000).toLong(), (h.dur * 1000).toLong(),
            h.at, pid, h.seriesId ?: h.contentId.orEmpty(),
        )
    }
}
