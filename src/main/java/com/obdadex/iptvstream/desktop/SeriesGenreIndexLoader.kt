/*
 * Reads every genre index row from the database and returns an empty list if the read throws
 * anything.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

class SeriesGenreIndexLoader(private val db: DesktopDatabase) {
    suspend fun load(): List<DesktopDatabase.GenreIndexRow> =
        try {
            db.genreIndexAll()
        } catch (_: Throwable) {
            emptyList()
        }
}
