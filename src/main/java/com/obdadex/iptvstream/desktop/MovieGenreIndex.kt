/*
 * Loads all genre index rows, giving an empty list if the query fails.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal suspend fun loadMovieGenreIndex(db: DesktopDatabase): List<DesktopDatabase.GenreIndexRow> =
    runCatching { db.genreIndexAll() }.getOrElse { emptyList() }
