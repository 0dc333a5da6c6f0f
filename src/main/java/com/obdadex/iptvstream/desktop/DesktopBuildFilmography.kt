/*
 * Joins a person's titles from the offline metadata index and from the metadata gateway into one
 * filmography, each title once, and matches every title to the active source's movies and series
 * through DesktopCatalogMatcher.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle

/**
 * The gateway's titles, then the index's titles it lacks, each as (title, catalogue match or null,
 * whether the match is a movie). A title counts once by its kind and TMDB id, or by its folded
 * title and year; an index row of unknown kind is taken as a movie (the matcher tries both).
 */
internal fun desktopBuildFilmography(
    indexed: List<DesktopDatabase.IndexedTitle>,
    tmdb: List<DesktopTmdbClient.FilmographyEntry>,
    movies: List<Map<String, Any?>>,
    series: List<Map<String, Any?>>,
): List<Triple<DesktopTmdbClient.FilmographyEntry, Map<String, Any?>?, Boolean>> {
    val matcher = DesktopCatalogMatcher(movies, series)
    val seen = HashSet<String>()
    val entries = tmdb + indexed.map { DesktopTmdbClient.FilmographyEntry(it.title, it.year, it.posterUrl, it.isMovie ?: true, it.tmdbId) }
    return entries.filter { entry ->
        val keys = listOfNotNull(entry.tmdbId?.let { "${entry.isMovie}:$it" },
            "${desktopFoldTitleText(cleanMediaTitle(entry.title))}|${entry.year}")
        keys.none { it in seen }.also { seen += keys }
    }.map { entry -> matcher.match(entry).let { (match, isMovie) -> Triple(entry, match, isMovie) } }
}
