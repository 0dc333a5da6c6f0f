/*
 * Sorts media item maps by a DesktopMediaSort choice. Each item becomes a row holding a collation
 * key of its cleaned title and one numeric value picked for the order. Rows sort by that value,
 * with ties broken by title.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import java.text.CollationKey
import java.text.Collator
import java.util.Locale

/**
 * Effective rating used by [DesktopMediaSort.RATING]: enriched rating >
 * positive TMDB override rating > `verified_rating` > [desktopMediaRating].
 */
fun desktopSortRating(item: Map<String, Any?>): Double {
    // A NaN enricher rating still returns, as 0.0, so later sources are skipped.
    DesktopRatingEnricher.rating(item)?.let { verified ->
        return if (verified.isNaN()) 0.0 else verified
    }
    // Zero or negative override ratings fall through to the next source.
    DesktopTmdbOverrides.details(item)?.rating?.takeIf { it > 0 }?.let { return it }
    (item["verified_rating"] as? Number)?.toDouble()?.let { return it }
    return desktopMediaRating(item)
}

/**
 * A non-null "added" wins even if it cannot be parsed, giving 0.0 without trying "last_modified".
 */
private fun addedTimestamp(item: Map<String, Any?>): Double =
    (item["added"] ?: item["last_modified"])?.toString()?.toDoubleOrNull() ?: 0.0

/**
 * Missing or non-integer years become 0.0; for example, "2019" gives 2019.0.
 */
private fun sortYear(item: Map<String, Any?>): Double =
    desktopEffectiveYear(item).toIntOrNull()?.toDouble() ?: 0.0

/**
 * Sorts media items by [order]. Each entry caches the collation key once
 * (instead of recomputing per comparison).
 */
fun sortDesktopMedia(
    items: List<Map<String, Any?>>,
    order: DesktopMediaSort,
): List<Map<String, Any?>> {
    // Titles compare under tr-TR collation rules.
    val collator = Collator.getInstance(Locale.forLanguageTag("tr-TR"))
    class Row(val item: Map<String, Any?>, val title: CollationKey, val num: Double)
    val rows = items.map { item ->
        val name = item["name"]?.toString().orEmpty()
        Row(item, collator.getCollationKey(cleanMediaTitle(name)), when (order) {
            DesktopMediaSort.RATING -> desktopSortRating(item)
            DesktopMediaSort.YEAR_NEWEST, DesktopMediaSort.YEAR_OLDEST -> sortYear(item)
            DesktopMediaSort.NEWEST_ADDED -> addedTimestamp(item)
            else -> 0.0
        })
    }
    val sorted = when (order) {
        // The highest value comes first, and items scored 0.0 sink below positive ones.
        DesktopMediaSort.RATING ->
            rows.sortedWith(compareByDescending<Row> { it.num }.thenBy { it.title })
        DesktopMediaSort.YEAR_NEWEST ->
            rows.sortedWith(compareByDescending<Row> { it.num }.thenBy { it.title })
        // For example, years 2001, none and 1999 order as 1999, 2001, then the item with no year.
        DesktopMediaSort.YEAR_OLDEST -> {
            // Missing years sink to the bottom for oldest-first.
            rows.map { it to (if (it.num > 0) it.num else Double.MAX_VALUE) }
                .sortedWith(compareBy<Pair<Row, Double>> { it.second }.thenBy { it.first.title })
                .map { it.first }
        }
        DesktopMediaSort.NEWEST_ADDED ->
            rows.sortedWith(compareByDescending<Row> { it.num }.thenBy { it.title })
        // Title orders ignore num, which is 0.0 for them.
        DesktopMediaSort.TITLE_AZ -> rows.sortedBy { it.title }
        DesktopMediaSort.TITLE_ZA -> rows.sortedByDescending { it.title }
    }
    return sorted.map { it.item }
}

/** [sortDesktopMedia] for maps without null values; the same maps come back, reordered. */
@Suppress("UNCHECKED_CAST")
@JvmName("sortDesktopMediaNonNull")
fun sortDesktopMedia(items: List<Map<String, Any>>, order: DesktopMediaSort): List<Map<String, Any>> {
    val wide: List<Map<String, Any?>> = items
    return sortDesktopMedia(wide, order) as List<Map<String, Any>>
}
