/*
 * Builds the search result sections for a query, a genre or both: movies and series come from the
 * catalog pair, live channels from the live list. Each item must pass a lenient name match, the
 * genre check and, when parentalLocked is set, the parental lock check. Catalog results are
 * deduplicated before sorting. Sections are ordered movies, series, live, titled from AppStrings,
 * capped at 60 items, and dropped when empty or excluded by filterType.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle

internal fun buildSearchSections(
    catalog: Pair<List<Map<String, Any>>, List<Map<String, Any>>>?,
    debouncedQuery: MutableState<String>,
    selectedGenre: MutableState<String?>,
    parentalLocked: Boolean,
    altSearchIds: MutableState<Set<Int>>,
    altSearchTitles: MutableState<Set<String>>,
    sortBy: MutableState<String>,
    liveChannels: MutableState<List<Map<String, Any?>>>,
    strings: AppStrings,
    filterType: MutableState<String>,
): List<Pair<String, List<Map<String, Any?>>>> {
    // With neither a query nor a genre there is nothing to show; a genre alone lists everything in
    // it, because matches() accepts every item on a blank query.
    if (debouncedQuery.value.isBlank() && selectedGenre.value == null) return emptyList()
    val q = debouncedQuery.value.trim()
    val qFold = desktopFoldTitleText(q)

    fun matches(item: Map<String, Any?>): Boolean {
        if (q.isBlank()) return true
        val rawName = item["name"]?.toString().orEmpty()
        if (rawName.contains(q, ignoreCase = true) || cleanMediaTitle(rawName).contains(q, ignoreCase = true)) return true
        val titleFold = desktopFoldTitleText(cleanMediaTitle(rawName))
        if (qFold.isNotBlank() && titleFold.contains(qFold)) return true
        // tmdb_id may arrive as a number or a string: "550" becomes 550, while an unparseable
        // value yields null and only the alternate-title set is checked.
        val tmdbId = (item["tmdb_id"] as? Number)?.toInt() ?: item["tmdb_id"]?.toString()?.toIntOrNull()
        if (tmdbId != null && altSearchIds.value.contains(tmdbId)) return true
        return altSearchTitles.value.contains(titleFold)
    }
    fun genreOk(item: Map<String, Any?>): Boolean {
        val g = selectedGenre.value ?: return true
        return desktopItemGenreMatches(item, g)
    }

    fun byOrder(list: List<Map<String, Any?>>): List<Map<String, Any?>> {
        // Unknown sort keys keep the filtered order; items with no year or rating sort as 0 and so
        // land last.
        return when (sortBy.value) {
            "name" -> list.sortedBy { cleanMediaTitle(it["name"]?.toString().orEmpty()).lowercase() }
            "year" -> list.sortedByDescending { desktopEffectiveYear(it).toIntOrNull() ?: 0 }
            "rating" -> list.sortedByDescending { desktopEffectiveRating(it) ?: 0.0 }
            else -> list
        }
    }

    val movies = byOrder(
        deduplicateDesktopMedia((catalog?.first ?: emptyList()).filter {
            matches(it) && genreOk(it) && (!parentalLocked || !desktopParentalItemLocked(it))
        }),
    )
    val series = byOrder(
        deduplicateDesktopMedia((catalog?.second ?: emptyList()).filter {
            matches(it) && genreOk(it) && (!parentalLocked || !desktopParentalItemLocked(it))
        }),
    )
    val liveMatches = liveChannels.value.filter {
        matches(it) && (!parentalLocked || !desktopParentalItemLocked(it))
    }
    val live = if (sortBy.value == "name") {
        liveMatches.sortedBy { cleanMediaTitle(it["name"]?.toString().orEmpty()).lowercase() }
    } else {
        liveMatches
    }

    val out = mutableListOf<Pair<String, List<Map<String, Any?>>>>()
    val ft = filterType.value
    if (ft in listOf("all", "movies") && movies.isNotEmpty()) {
        out += strings.movies to movies.take(60)
    }
    if (ft in listOf("all", "series") && series.isNotEmpty()) {
        out += strings.series to series.take(60)
    }
    // Live channels have no genre filter, so their section is hidden whenever a genre is selected.
    if (ft in listOf("all", "live") && selectedGenre.value == null && live.isNotEmpty()) {
        out += strings.liveChannels to live.take(60)
    }
    return out
}
