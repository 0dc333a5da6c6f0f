/*
 * Takes categories only from the names found in m3 and es, then publishes the filtered items and
 * clears the loading flag.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

fun loadDesktopSeriesFallback(
    m3: List<Map<String, Any>>,
    es: List<Map<String, Any>>,
    categories: MutableState<List<Map<String, Any>>>,
    seriesList: MutableState<List<Map<String, Any>>>,
    isLoading: MutableState<Boolean>
) {
    // Keeps names in order of first appearance. Items without a category_name add no category but
    // still reach the list.
    categories.value = (m3 + es).mapNotNull { it["category_name"]?.toString() }.distinct().map {
        mapOf(
            "category_id" to it,
            "category_name" to it
        )
    }
    seriesList.value = (m3 + es).filterNot { desktopIsAirDayStubName((it["name"]?.toString() ?: "")) }
    isLoading.value = false
}
