/*
 * Builds the browse list for one person's filmography. It merges the local index lookup with TMDB
 * results and resolves each title against the loaded movie and series catalogs. Each title becomes
 * a DesktopBrowseItem, and the list is sorted by year with the newest first. Matched items open
 * their catalog entry and then reset personBrowse; unmatched items carry no click action.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.util.AppLogger
import com.obdadex.iptvstream.desktop.util.AppStrings
import java.util.Locale

fun desktopPersonBrowseItems(
    person: String,
    directorOnly: Boolean,
    allMovies: List<Map<String, Any?>>,
    seriesCatalog: List<Map<String, Any?>>,
    db: DesktopDatabase,
    tmdbClient: DesktopTmdbClient,
    strings: AppStrings,
    onOpenMovie: (Map<String, Any?>) -> Unit,
    onOpenSeries: (Map<String, Any?>) -> Unit,
    personBrowse: MutableState<Pair<String, Boolean>?>,
): List<DesktopBrowseItem> {
    // A failing lookup in either source counts as no results, so the other source can still fill
    // the list.
    val local = runCatching { db.findByPerson(person, directorOnly) }.getOrDefault(emptyList())
    val tmdb = runCatching { tmdbClient.personFilmography(person, directorOnly) }.getOrDefault(emptyList())
    AppLogger.i("Filmography", "person='$person' directorOnly=$directorOnly index=${local.size} tmdb=${tmdb.size}")

    val resolved = desktopBuildFilmography(local, tmdb, allMovies, seriesCatalog)
    return resolved.map { (title, match, isMovie) ->
        val poster = match?.let { desktopMediaImage(it).takeIf { img -> img.isNotBlank() } } ?: title.posterUrl
        DesktopBrowseItem(
            title = title.title,
            poster = poster,
            year = title.year,
            rating = match?.let { item -> desktopEffectiveRating(item)?.let { r -> String.format(Locale.US, "%.1f", r) } } ?: "",
            note = when {
                match == null -> strings.notInCatalog
                isMovie -> strings.typeMovie
                else -> strings.typeSeries
            },
            onClick = if (match != null) ({
                if (isMovie) onOpenMovie(match) else onOpenSeries(match)
                // Cleared only after the open callback runs.
                personBrowse.value = null
            }) else null,
        )
    }.sortedByDescending { it.year }
}
