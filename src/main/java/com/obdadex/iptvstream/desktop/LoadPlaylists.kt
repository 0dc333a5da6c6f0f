/*
 * Reads every stored playlist, and returns an empty list if the database read throws.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal fun loadPlaylists(database: DesktopDatabase) =
    runCatching { database.getAllPlaylists() }.getOrDefault(emptyList())
