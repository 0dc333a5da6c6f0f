/*
 * Callable click handler that toggles this catId in the shared filter state, which every toggle
 * built on that state reads and writes.
 */
package com.obdadex.iptvstream.desktop.player

import androidx.compose.runtime.MutableState

internal class CategoryFilterToggle(
    private val catId: String,
    private val selectedFilter: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Choosing the already selected category clears the filter
        selectedFilter.value = if (selectedFilter.value == catId) null else catId
    }
}
