/*
 * Matches filmography entries to local movie and series catalog items, first by TMDB id and then
 * by normalized title. The constructor indexes both lists once. `match` tries the id map, then
 * falls back to title lookup, checking the entry's own section before the other. Title candidates
 * must have a compatible id and an agreeing year, and they are rejected when they point at
 * conflicting rating keys.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import com.obdadex.iptvstream.desktop.util.UrlNormalizer

class DesktopCatalogMatcher(movies: List<Map<String, Any?>>, series: List<Map<String, Any?>>) {
    /**
     * Both sections share this map, and `putIfAbsent` keeps the first item per key, so movies are
     * kept before series.
     */
    private val byTmdbId = HashMap<String, Map<String, Any?>>()
    private val movieTitles = HashMap<String, MutableList<Map<String, Any?>>>()
    private val seriesTitles = HashMap<String, MutableList<Map<String, Any?>>>()
    init { index(movies, movieTitles); index(series, seriesTitles) }
    private fun index(list: List<Map<String, Any?>>, out: HashMap<String, MutableList<Map<String, Any?>>>) {
        list.forEach { item ->
            DesktopRatingEnricher.ratingKey(item)?.let { byTmdbId.putIfAbsent(it, item) }
            val name = item["name"]?.toString().orEmpty()
            // Each item is indexed under up to three keys: the dedup key and the presentation key,
            // both cut at '|', plus a "raw:" lowercased cleaned title.
            val keys = buildList { add(UrlNormalizer.mediaDeduplicationKey(name).substringBefore('|')); add(desktopPresentationKey(item).substringBefore('|')); add("raw:"+cleanMediaTitle(name).lowercase()) }
            keys.distinct().forEach { out.getOrPut(it){mutableListOf()}.add(item) }
        }
    }
    fun match(entry: DesktopTmdbClient.FilmographyEntry): Pair<Map<String,Any?>?, Boolean> {
        entry.tmdbId?.let { id -> byTmdbId["${if(entry.isMovie)"movie:"else"tv:"}$id"]?.let { return it to entry.isMovie } }
        // A TV entry tries series first and then movies. The returned Boolean tells which section
        // matched.
        val sections = if(entry.isMovie) listOf(true,false) else listOf(false,true)
        for (movie in sections) { byTitle(entry, if(movie)movieTitles else seriesTitles, if(movie)"movie"else"tv")?.let { return it to movie } }
        return null to entry.isMovie
    }
    private fun byTitle(entry: DesktopTmdbClient.FilmographyEntry, titles: Map<String,List<Map<String,Any?>>>, type: String): Map<String,Any?>? {
        val keys = listOf(entry.title, entry.originalTitle).filter(String::isNotBlank).flatMap { title -> listOf("${UrlNormalizer.mediaDeduplicationKey(title).substringBefore('|')}", "raw:"+cleanMediaTitle(title).lowercase()) }
        // A candidate with no rating key passes the id check, while one with a different key is
        // dropped.
        val candidates = keys.flatMap { titles[it].orEmpty() }.distinct().filter { item -> (entry.tmdbId == null || DesktopRatingEnricher.ratingKey(item).let { it == null || it == "$type:${entry.tmdbId}" }) && yearsAgree(entry.year, desktopEffectiveYear(item)) }
        // Candidates pointing at more than one distinct rating key are ambiguous.
        val uniqueKeys = candidates.mapNotNull { DesktopRatingEnricher.ratingKey(it) }.distinct()
        // No candidates also gives null. Several items sharing one key return the first.
        return if (uniqueKeys.size <= 1) candidates.firstOrNull() else null
    }
    private fun yearsAgree(explicit: String, actual: String) = desktopYearsAgree(explicit, actual)
}

/**
 * True when a filmography year and a catalogue item's year name the same release: equal give or
 * take one (release dates differ by country), or either is unknown.
 */
internal fun desktopYearsAgree(explicit: String, actual: String): Boolean {
    val a = explicit.trim().take(4).toIntOrNull() ?: return true
    val b = actual.trim().take(4).toIntOrNull() ?: return true
    return kotlin.math.abs(a - b) <= 1
}
