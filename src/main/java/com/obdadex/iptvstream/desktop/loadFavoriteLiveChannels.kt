/*
 * Returns up to 16 live favorites that have a non-blank direct URL, or an empty list if reading
 * favorites throws.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal fun loadFavoriteLiveChannels(database: DesktopDatabase): List<Map<String, Any?>> {
    return runCatching {
        database.getFavoritesAll()
            .filter { it["type"]?.toString() == "live" }
            .filter { it["direct_url"]?.toString()?.isNotBlank() == true }
            .take(16)
    }.getOrDefault(emptyList())
}
