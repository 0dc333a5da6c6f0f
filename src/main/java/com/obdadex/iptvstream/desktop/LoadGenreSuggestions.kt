/*
 * Builds at most 30 genre suggestions, with database genres first and then provider genres ranked
 * by how often they occur.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal fun loadGenreSuggestions(db: DesktopDatabase, movies: List<Map<String, Any?>>): List<String> {
    val indexGenres = runCatching { db.allGenres() }.getOrDefault(emptyList())
    // Parts of 3 to 25 characters are counted by canonical name, so spelling variants add to one
    // count.
    val providerGenres = movies.flatMap { (it["genre"]?.toString() ?: "").split('/', ',', '|', '&') }
        .map { it.trim() }
        .filter { it.length in 3..25 }
        .groupingBy { desktopGenreCanon(it) }
        .eachCount()
        .entries
        .sortedByDescending { it.value }
        .map { it.key }
    // distinct keeps the first occurrence, so index genres stay ahead of provider genres.
    return (indexGenres.map { desktopGenreCanon(it) } + providerGenres)
        .filter(::desktopGenreIsKnown)
        .distinct()
        .take(30)
}
