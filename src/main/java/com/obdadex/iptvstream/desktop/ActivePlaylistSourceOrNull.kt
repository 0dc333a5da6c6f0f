/*
 * Wraps the database's active-source lookup in runCatching, so any exception it throws reaches
 * callers as a null result.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.db.DesktopPlaylistSource

/** Returns the active playlist source, or null when reading it fails. */
fun DesktopDatabase.activePlaylistSourceOrNull(): DesktopPlaylistSource? = runCatching {
    getActivePlaylistSource()
}.getOrNull()

/** The active playlist source for the series launcher; null when it can't be read. */
internal fun loadPlaylistSource(db: DesktopDatabase): DesktopPlaylistSource? = db.activePlaylistSourceOrNull()
