/*
 * Reads all genre index rows, and returns an empty list if the database call throws.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal fun loadGenreIndex(db: DesktopDatabase): List<DesktopDatabase.GenreIndexRow> =
    runCatching { db.genreIndexAll() }.getOrDefault(emptyList())
