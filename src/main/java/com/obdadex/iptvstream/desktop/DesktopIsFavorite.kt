/*
 * Reports whether a URL is a favorite; a failed lookup counts as false.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

fun desktopIsFavorite(db: DesktopDatabase, movieUrl: String): Boolean =
    runCatching { db.isFavorite(movieUrl) }.getOrDefault(false)
