/*
 * Turns a movie map into a stream URL using the active playlist source's credentials.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.MediaUtils.buildXtreamVodUrl

/**
 * Builds the movie's VOD URL from the active playlist source. Returns null if
 * the source can't be read or isn't an Xtream source.
 */
internal fun resolveVodUrl(db: DesktopDatabase, movie: Map<String, Any?>): String? {
    // A thrown lookup and a null source both yield null.
    val source = runCatching { db.getActivePlaylistSource() }.getOrNull() ?: return null
    if (source.type != "XTREAM") return null
    return buildXtreamVodUrl(source.url, source.username, source.password, movie)
}
