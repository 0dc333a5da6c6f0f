/*
 * Builds the visible series list by filtering the loaded series by category, then parental lock,
 * then genre, and finally deduplicating and sorting. It reads the shared Compose states at call
 * time, so each call reflects the latest selection.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import com.obdadex.iptvstream.desktop.desktopGenreCanon

class VisibleSeriesLoader(
    private val seriesList: MutableState<List<Map<String, Any>>>,
    private val selectedCatName: String?,
    private val selectedCategoryId: MutableState<String?>,
    private val parentalLocked: Boolean,
    private val restrictedIds: Set<String>,
    private val seriesGenreCatIds: List<String>,
    private val seriesGenreIndexRows: List<DesktopDatabase.GenreIndexRow>,
    private val selectedGenre: MutableState<String?>,
    private val sortOrder: MutableState<DesktopMediaSort>,
) {
    suspend fun load(): List<Map<String, Any>> {
        // A null category id keeps every item; otherwise an item passes by id, or when any of its
        // variants carries the selected category name.
        val byCategory =
            seriesList.value.filter { item ->
                val selectedId = selectedCategoryId.value
                selectedId == null ||
                    UrlNormalizer.matchesCategory(item, selectedId) ||
                    (selectedCatName != null && desktopMediaVariants(item).any { it["category_name"]?.toString() == selectedCatName })
            }
        // Items are dropped only while parental lock is on and the item counts as restricted.
        val unlocked =
            byCategory.filter { item ->
                !parentalLocked || !desktopParentalItemLocked(item, restrictedIds)
            }
        val genreFiltered =
            unlocked.filter { item ->
                val g = selectedGenre.value ?: return@filter true
                // Items in a genre category pass whatever their own genre text says.
                if (seriesGenreCatIds.any { UrlNormalizer.matchesCategory(item, it) }) return@filter true
                // Text such as "Drama / Crime" splits into trimmed parts, and each part is
                // canonicalized before the case-insensitive comparison.
                val genreParts = item["genre"]?.toString().orEmpty().split(',', '/', '|', '&').map { it.trim() }
                if (genreParts.any { desktopGenreCanon(it).equals(g, ignoreCase = true) }) return@filter true
                desktopGenreCanon(item["category_name"]?.toString().orEmpty()) == g ||
                    desktopGenreIndexMatch(item, seriesGenreIndexRows, false)
            }
        // Deduplication runs before sorting, so only the surviving entries are ordered.
        return sortDesktopMedia(deduplicateDesktopMedia(genreFiltered), sortOrder.value)
    }
}
