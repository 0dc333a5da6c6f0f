/*
 * Builds a click handler that selects a category and clears any genre filter, so only one filter
 * applies at a time.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

fun categorySelectAction(
    categoryId: String?,
    selectedCategoryId: MutableState<String?>,
    selectedGenre: MutableState<String?>
): () -> Unit {
    return {
        selectedCategoryId.value = categoryId
        selectedGenre.value = null
    }
}
