/*
 * Rebuilds the categories and movies states from raw categories, the em entries and raw movies
 * mvs. The categories state becomes the non-series VOD categories plus one virtual category per
 * distinct em category name. Each movie is tagged with a resolved category_name, and series-like
 * entries whose series key is kept are removed. The em entries are then appended, and air-day
 * stubs are dropped from the combined list.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

class DesktopMovieCategoryUpdater(
    private val cats: List<Map<String, Any?>>,
    private val em: List<Map<String, Any?>>,
    private val mvs: List<Map<String, Any?>>,
    private val categories: MutableState<List<Map<String, Any?>>>,
    private val catMap: Map<String, String>,
    private val movies: MutableState<List<Map<String, Any?>>>,
) {
    fun update() {
        val vodCats = cats.filterNot { cat ->
            val name = cat["category_name"]?.toString().orEmpty()
            desktopIsSeriesVodCategory(name)
        }
        // em entries without a category_name are skipped. Each virtual category uses its name as
        // both id and name.
        val virtualCats = em.mapNotNull { m -> m["category_name"]?.toString() }
            .distinct()
            .map { name -> mapOf("category_id" to name as Any?, "category_name" to name as Any?) }
        categories.value = vodCats + virtualCats
        val enriched: List<Map<String, Any?>> = mvs.map { item ->
            item + ("category_name" to itemCategoryName(item, catMap))
        }
        // Only series-like items are passed in, so the kept keys come from those entries alone.
        val seriesKeysKeep = desktopKeptVodSeriesKeys(
            enriched.filter { item ->
                val category = item["category_name"]?.toString().orEmpty()
                val itemName = item["name"]?.toString().orEmpty()
                desktopIsSeriesLikeVod(category, itemName)
            }
        )
        // Drop series-like VOD entries whose series key is in the kept set.
        movies.value = (enriched.filterNot { item ->
            val category = item["category_name"]?.toString().orEmpty()
            val itemName = item["name"]?.toString().orEmpty()
            desktopIsSeriesLikeVod(category, itemName) &&
                desktopVodSeriesKey(item["name"]?.toString().orEmpty()) in seriesKeysKeep
        } + em)
            .filterNot { desktopIsAirDayStubName(it["name"]?.toString().orEmpty()) }
    }
}
