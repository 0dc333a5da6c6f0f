/*
 * Finds the first history row of type live, or null when none matches or the history read throws.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

fun lastLiveEntry(database: DesktopDatabase): Map<String, Any?>? =
    runCatching { database.getHistoryAll() }
        .getOrNull()
        ?.firstOrNull { it["type"]?.toString() == "live" }
