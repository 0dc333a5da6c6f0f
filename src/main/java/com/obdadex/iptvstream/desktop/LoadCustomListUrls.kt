/*
 * Collects the direct_url values of one custom list's items as a set.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal fun loadCustomListUrls(database: DesktopDatabase, listFilter: String?): Set<String> = runCatching {
    // A null filter throws here, which yields the empty set.
    database.customListItems(listFilter!!).map { it["direct_url"].toString() }.toSet()
}.getOrElse { emptySet() }
