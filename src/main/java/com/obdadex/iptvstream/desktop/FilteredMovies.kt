/*
 * Narrows a movie list by category, parental lock and genre, then deduplicates and sorts it. Each
 * filter stage passes every item when its selection is null or the lock is off.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.UrlNormalizer

internal fun filteredMovies(movies: List<Map<String, Any?>>, selectedCatId: String?, selectedCatName: String?, parentalLocked: Boolean, restrictedIds: Set<String>, selectedGenre: String?, genreCatIds: List<String>, genreIndexRows: List<DesktopDatabase.GenreIndexRow>, sortOrder: DesktopMediaSort): List<Map<String, Any?>> {
    // A movie matches the category by id, or, when a name is given, if any of its variants carries
    // that category_name.
    val filtered = movies
        .filter { selectedCatId == null || UrlNormalizer.matchesCategory(it, selectedCatId) || (selectedCatName != null && desktopMediaVariants(it).any { it["category_name"]?.toString() == selectedCatName }) }
        .filter { !parentalLocked || !desktopParentalItemLocked(it, restrictedIds) }
        .filter { selectedGenre == null || run {
            // A missing genre gives one empty part, and "Action / Drama" gives ["Action",
            // "Drama"].
            val parts = (it["genre"]?.toString() ?: "").split(',', '/', '|', '&').map { part -> part.trim() }
            genreCatIds.any { catId -> UrlNormalizer.matchesCategory(it, catId) } ||
                parts.any { part -> desktopGenreCanon(part).equals(selectedGenre, ignoreCase = true) } ||
                desktopGenreIndexMatch(it, genreIndexRows, true)
        } }
    // Duplicates are removed before sorting, so the sort sees each item once.
    return sortDesktopMedia(deduplicateDesktopMedia(filtered), sortOrder)
}
