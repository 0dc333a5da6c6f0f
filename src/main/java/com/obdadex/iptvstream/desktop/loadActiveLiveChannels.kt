/*
 * Returns up to 16 live channels from the active playlist, fetched from the Xtream server or read
 * from the stored M3U list; any thrown failure yields an empty list.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient

internal fun loadActiveLiveChannels(database: DesktopDatabase, parentalLocked: Boolean): List<Map<String, Any?>> {
    return runCatching {
        // With no active source, this returns an empty list from the whole function.
        val source = database.getActivePlaylistSource() ?: return emptyList()
        val channels = when (source.type) {
            "XTREAM" -> {
                val xtream = DesktopXtreamClient(source.url, source.username, source.password)
                xtream.getLiveStreams()
            }

            else -> {
                database.loadActiveM3uChannels()
            }
        }
        channels
            .filterNot { parentalLocked && desktopParentalItemLocked(it) }
            .take(16)
    }.getOrDefault(emptyList())
}
