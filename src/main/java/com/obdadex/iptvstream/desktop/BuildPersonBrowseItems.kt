/*
 * Builds one person's filmography list from desktopBuildFilmography, which returns triples of
 * entry, catalog match and movie flag. Matched entries take their poster and rating from the
 * catalog item and become clickable. Unmatched ones keep the TMDB poster, get the not-in-catalog
 * label and have no click action.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.util.AppStrings
import java.util.Locale

/**
 * Monta os itens da filmografia de [person]: junta o índice local e o TMDB, cruza com o catálogo
 * e oculta os itens bloqueados pelo controle parental. Itens presentes no catálogo vêm primeiro.
 */
suspend fun buildPersonBrowseItems(
    catalog: Pair<List<Map<String, Any?>>, List<Map<String, Any?>>>?,
    db: DesktopDatabase,
    person: String,
    directorOnly: Boolean,
    tmdbClient: DesktopTmdbClient,
    parentalLocked: Boolean,
    strings: AppStrings,
    onPlayMovie: (Map<String, Any?>) -> Unit,
    onOpenSeries: (Map<String, Any?>) -> Unit,
    personBrowse: MutableState<Pair<String, Boolean>?>,
): List<DesktopBrowseItem> {
    // A null catalog counts as two empty lists, so no entry can match and every item ends up
    // without a click action.
    val movies = catalog?.first ?: emptyList()
    val series = catalog?.second ?: emptyList()
    // A failing source yields an empty list, so the other source can still fill the filmography.
    val indexed = runCatching { db.findByPerson(person, directorOnly) }.getOrDefault(emptyList())
    val tmdbEntries = runCatching { tmdbClient.personFilmography(person, directorOnly) }.getOrDefault(emptyList())
    // Parental locking hides only matched items, because unmatched ones are shown unfiltered.
    // Ratings use one decimal with a US dot, so 8.0 gives "8.0". A click dispatches by isMovie,
    // then sets personBrowse to null. The stable sort moves clickable items first and keeps their
    // relative order.
    return desktopBuildFilmography(indexed, tmdbEntries, movies, series)
        .filter { (_, match, _) -> !(parentalLocked && match != null && desktopParentalItemLocked(match)) }
        .map { (entry, match, isMovie) ->
            DesktopBrowseItem(
                title = entry.title,
                poster = match?.let { desktopMediaImage(it) }?.takeIf { it.isNotBlank() }
                    ?: entry.posterUrl,
                year = entry.year,
                rating = match?.let { desktopEffectiveRating(it) }?.let { String.format(Locale.US, "%.1f", it) }
                    ?: "",
                note = if (match == null) strings.notInCatalog else if (isMovie) strings.typeMovie else strings.typeSeries,
                onClick = match?.let { { if (isMovie) onPlayMovie(it) else onOpenSeries(it); personBrowse.value = null } },
            )
        }
        .sortedByDescending { it.onClick != null }
}
