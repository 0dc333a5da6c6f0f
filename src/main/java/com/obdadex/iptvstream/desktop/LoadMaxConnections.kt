/*
 * Reads max_connections from the active Xtream playlist's account info. Any other source type, a
 * missing value or an error gives 0.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient

internal fun loadMaxConnections(database: DesktopDatabase): Int = runCatching {
    database.getActivePlaylistSource()?.let {
        // A value that is not a whole number also gives 0.
        if (it.type == "XTREAM") DesktopXtreamClient(it.url, it.username, it.password).getAccountInfo()?.get("max_connections")?.toString()?.toIntOrNull() ?: 0 else 0
    } ?: 0
}.getOrDefault(0)
