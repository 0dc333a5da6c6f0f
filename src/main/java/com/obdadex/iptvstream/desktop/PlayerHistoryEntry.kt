/*
 * Looks up the history entry for a stream URL, returning null if the lookup fails.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal suspend fun loadPlayerHistoryEntry(
    db: DesktopDatabase,
    streamUrl: String,
): Map<String, Any?>? = runCatching { db.getHistoryEntry(streamUrl) }.getOrNull()
