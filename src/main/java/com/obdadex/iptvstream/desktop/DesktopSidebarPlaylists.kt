/*
 * Reads every stored playlist for the sidebar and returns an empty list if the read throws.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

fun loadDesktopSidebarPlaylists(db: DesktopDatabase): List<DesktopDatabase.DesktopPlaylistRecord> =
    runCatching { db.getAllPlaylists() }.getOrElse { emptyList() }
