/*
 * Picks the movies of one genre, drops duplicates and sorts them by rating, highest first.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

fun filterGenreMovies(
    allMovies: List<Map<String, Any?>>,
    database: DesktopDatabase,
    genre: String
): List<Map<String, Any?>> {
    // If the index lookup throws, no rows are used and only each movie's own genre check can
    // match.
    val rows = runCatching {
        database.findGenreIndexRows(genre)
    }.getOrDefault(emptyList())
    // Movies with no rating sort as 0.0.
    return allMovies
        .filter { movie ->
            movie.desktopGenreIndexMatch(rows, true) || movie.desktopItemGenreMatches(genre)
        }
        .deduplicateDesktopMedia()
        .sortedByDescending { movie -> movie.desktopEffectiveRating() ?: 0.0 }
}
