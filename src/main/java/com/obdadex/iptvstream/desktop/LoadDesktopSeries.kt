/*
 * Builds the series screen's category list and item list from several source lists and publishes
 * both into Compose state. The loading flag is cleared only after both are set.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

fun loadDesktopSeries(
    vodCatMap: Map<String, String>,
    cats: List<Map<String, Any>>,
    es: List<Map<String, Any>>,
    srs: List<Map<String, Any>>,
    vodSeries: List<Map<String, Any>>,
    categories: MutableState<List<Map<String, Any>>>,
    catMap: Map<String, String>,
    seriesList: MutableState<List<Map<String, Any>>>,
    isLoading: MutableState<Boolean>
) {
    // Deduplicated VOD category names that pass desktopIsSeriesVodCategory become extra shelves.
    val vodShelfCats = vodCatMap.values.filter { desktopIsSeriesVodCategory(it) }.distinct()

    val realCatNames = cats.mapNotNull { it["category_name"]?.toString() }.toSet()
    val esCatNames   = es.mapNotNull { it["category_name"]?.toString() }
    // Category names missing from the real list are added as pseudo categories keyed by their name
    val pseudoCatNames = (esCatNames + vodShelfCats).distinct()
        .filterNot { it in realCatNames }

    // Real categories come first in their original order, and pseudo entries follow, using the
    // name as both id and name.
    categories.value = cats + pseudoCatNames.map { mapOf("category_id" to it, "category_name" to it) }

    // Only srs items get a category_name from catMap. Items from all three lists whose name passes
    // desktopIsAirDayStubName are dropped.
    val result = (srs.map { it + ("category_name" to it.itemCategoryName(catMap)) } + vodSeries + es)
        .filterNot { desktopIsAirDayStubName((it["name"]?.toString() ?: "")) }
    seriesList.value = result
    isLoading.value = false
}
