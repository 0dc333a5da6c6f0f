/*
 * Turns a VOD item into a stream URL by passing the active source's url and credentials to
 * buildXtreamVodUrl.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.MediaUtils.buildXtreamVodUrl

/** Returns a playable URL for the given VOD item, built from the active
 *  Xtream source. Returns null when the active source can't be read or
 *  is not an Xtream source. */
fun DesktopDatabase.activeXtreamVodUrl(vodItem: Map<String, Any?>): String? {
    val src = activePlaylistSourceOrNull() ?: return null
    // The comparison is exact and case-sensitive, so any other spelling also returns null.
    if (src.type != "XTREAM") return null
    return buildXtreamVodUrl(src.url, src.username, src.password, vodItem)
}

/** A series row grouped from VOD streams plays as the VOD item it is. */
internal fun resolveDirectUrl(db: DesktopDatabase, item: Map<String, Any?>): String? = db.activeXtreamVodUrl(item)
