/*
 * Looks up stored offline metadata for a title and year, and returns an empty map if the lookup
 * throws.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal fun fetchOfflineMetadata(db: DesktopDatabase, cleanTitle: String, selYear: String): Map<String, String> {
    return runCatching { db.findOfflineMetadata(cleanTitle, selYear) }.getOrDefault(emptyMap())
}
