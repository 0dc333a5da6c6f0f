/*
 * Returns the favorite URLs stored under "live", or an empty set if the lookup throws.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal fun loadFavoriteLiveUrls(db: DesktopDatabase): Set<String> =
    runCatching { db.getFavoriteUrls("live") }.getOrElse { emptySet() }
