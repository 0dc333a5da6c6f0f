/*
 * Recommends up to a fixed number of unwatched catalog items from the genres the user watches
 * most. The movie and series lists are indexed by normalized ID and by folded title. Each recent
 * non-live history entry is resolved against those indexes, and its genres are tallied, from
 * offline metadata when it has any and from the catalog item otherwise. The three most frequent
 * genres then filter both lists, and the two lists are merged alternately. All state is local, so
 * the function only reads the database.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
// The canonical genre of a category named after one is the genre canon of its name.
import com.obdadex.iptvstream.desktop.desktopGenreCanon

/**
 * Top-3-of-12 "For You" picks: genre counts from the last 20 watched non-live
 * history entries are mapped to canonical genres, and unwatched movies and
 * series matching the top 3 genres are interleaved, best rated first.
 *
 * Each item gets the bookkeeping key `_foryou_series`, telling series apart
 * from movies.
 */

fun desktopForYouPicks(
    db: DesktopDatabase,
    movies: List<Map<String, Any?>>,
    series: List<Map<String, Any?>>,
    limit: Int = 12,
): List<Map<String, Any?>> {
    if (movies.isEmpty() && series.isEmpty()) return emptyList()
    // If reading history throws, the result is an empty list. A null "type" turns into the text
    // "null" and is kept. take(20) keeps the first twenty entries in the order the database
    // returns them.
    val history = runCatching { db.history }
        .getOrElse { emptyList() }
        .filter { !it["type"].toString().equals("live", ignoreCase = true) }
        .take(20)
    if (history.isEmpty()) return emptyList()

    val catalogByContentId = HashMap<String, Map<String, Any?>>()
    val catalogByTitle = HashMap<String, Map<String, Any?>>()
    (movies + series).forEach { item ->
        val seriesId = UrlNormalizer.normalizeXtreamId(item["series_id"])
        val cid = seriesId.ifBlank { UrlNormalizer.normalizeXtreamId(item["stream_id"]) }
        // putIfAbsent lets the first item win, and movies come before series, so a movie keeps a
        // shared ID or title. series_id is preferred over stream_id.
        if (cid.isNotBlank()) catalogByContentId.putIfAbsent(cid, item)
        val key = desktopFoldTitleText(cleanMediaTitle(item["name"]?.toString().orEmpty()))
        if (key.isNotBlank()) catalogByTitle.putIfAbsent(key, item)
    }

    val genreCounts = LinkedHashMap<String, Int>()
    for (h in history) {
        // Resolve catalog entry — strict ID, falling back to title text.
        val resolved = run {
            var item: Map<String, Any?>? = null
            val cid = UrlNormalizer.normalizeXtreamId(h["contentId"]?.toString().orEmpty())
            if (cid.isNotBlank()) item = catalogByContentId[cid]
            if (item == null) {
                // History names are cut at " • " before folding, but catalog titles are not cut,
                // so only the part before the separator can match.
                val key = historyTitleKey(h["name"]?.toString().orEmpty())
                if (key.isNotBlank()) item = catalogByTitle[key]
            }
            item
        }
        // Prefer offline metadata genres when present.
        val title = cleanMediaTitle(h["name"]?.toString().orEmpty())
        // Metadata is looked up by cleaned title, not by the resolved item, and a failed lookup
        // counts as no metadata.
        val meta = runCatching { db.findOfflineMetadata(title) }.getOrDefault(emptyMap())
        val metaGenres = meta["genres"]
            ?.split(',', '|')
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        // Metadata genres replace the item's genres completely; the two sources are never added
        // together.
        if (metaGenres.isNotEmpty()) {
            metaGenres.forEach { addGenre(genreCounts, it) }
        } else {
            resolved?.let { genresFromItem(genreCounts, it) }
        }
    }

    // The sort is stable, so ties keep first-seen order. For example, Drama 3, Action 2, Comedy 2
    // and Horror 1 give Drama, Action, Comedy.
    val topGenres = genreCounts.entries.sortedByDescending { it.value }.take(3).map { it.key }
    if (topGenres.isEmpty()) return emptyList()

    val watchedKeys: Set<String> =
        history.map { historyTitleKey(it["name"]?.toString().orEmpty()) }.toSet()
    val watchedIds: Set<String> = history
        .mapNotNull { h ->
            UrlNormalizer.normalizeXtreamId(h["contentId"]?.toString().orEmpty())
                .takeIf { it.isNotBlank() }
        }
        .toSet()

    fun matches(item: Map<String, Any?>): Boolean {
        // An item is excluded if either its title key or its ID matches anything in recent
        // history.
        if (watchedKeys.contains(historyTitleKey(item["name"]?.toString().orEmpty()))) return false
        val seriesId = UrlNormalizer.normalizeXtreamId(item["series_id"])
        val cid = seriesId.ifBlank { UrlNormalizer.normalizeXtreamId(item["stream_id"]) }
        if (cid.isNotBlank() && watchedIds.contains(cid)) return false
        return topGenres.any { desktopItemGenreMatches(item, it) }
    }

    // Items with no rating sort as 0.0. The stable sort keeps catalog order among equal ratings.
    val poolMovies = movies.filter(::matches).sortedByDescending { desktopEffectiveRating(it) ?: 0.0 }
    val poolSeries = series.filter(::matches).sortedByDescending { desktopEffectiveRating(it) ?: 0.0 }

    val out = ArrayList<Map<String, Any?>>(limit)
    var mi = 0; var si = 0
    // The lists alternate movie, then series. With a limit of 12, 3 movies and 20 series, the
    // result is M S M S M S followed by six series.
    while (out.size < limit && (mi < poolMovies.size || si < poolSeries.size)) {
        if (mi < poolMovies.size) {
            // Map.plus returns a new map, so the catalog maps stay unchanged.
            out += poolMovies[mi++] + ("_foryou_series" to false)
        }
        // Checking the size again lets an odd limit end on a movie.
        if (out.size < limit && si < poolSeries.size) {
            out += poolSeries[si++] + ("_foryou_series" to true)
        }
    }
    return out
}

private fun historyTitleKey(raw: String): String =
    desktopFoldTitleText(cleanMediaTitle(raw).substringBefore(" • "))

/**
 * Only raw genres whose canonical form is known are counted; anything else is dropped.
 */
private fun addGenre(genreCounts: LinkedHashMap<String, Int>, raw: String?) {
    val canon = desktopGenreCanon(raw.orEmpty())
    if (desktopGenreIsKnown(canon)) {
        genreCounts[canon] = (genreCounts[canon] ?: 0) + 1
    }
}

private fun genresFromItem(genreCounts: LinkedHashMap<String, Int>, item: Map<String, Any?>) {
    // verified_genres and genre are both counted, so one genre listed in each field adds 2. The
    // category-derived genre then adds one more.
    listOf(item["verified_genres"], item["genre"]).forEach { raw ->
        raw?.toString()
            ?.split(',', '/', '|', '&')
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.forEach { addGenre(genreCounts, it) }
    }
    addGenre(genreCounts, desktopGenreCanon(item["category_name"]?.toString().orEmpty()))
}
