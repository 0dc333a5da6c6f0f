/*
 * Reads setting "epg_url_<playlistId>"; a null id, missing value or failed read gives "".
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal fun loadGuideUrl(db: DesktopDatabase, playlistId: String?): String =
    runCatching { playlistId?.let { db.getSetting("epg_url_$it") } }.getOrNull().orEmpty()
