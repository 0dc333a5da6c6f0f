/*
 * Lists the series for one genre, matching items against that genre's index rows or their own
 * genre data, then deduplicating and sorting by rating, highest first.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

class GenreSeriesLoader(
    private val db: DesktopDatabase,
    private val genre: String,
    private val seriesList: MutableState<List<Map<String, Any>>>,
) {
    suspend fun load(): List<Map<String, Any>> {
        // If the lookup fails, items can still match through their own genre data.
        val rows = try {
            db.findGenreIndexRows(genre)
        } catch (_: Throwable) {
            emptyList()
        }
        // Items with no effective rating count as 0.0 and so sort last.
        return deduplicateDesktopMedia(
            seriesList.value.filter { item ->
                desktopGenreIndexMatch(item, rows, false) || desktopItemGenreMatches(item, genre)
            },
        ).sortedByDescending { desktopEffectiveRating(it) ?: 0.0 }
    }
}
