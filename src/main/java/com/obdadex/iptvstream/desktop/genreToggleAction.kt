/*
 * Builds a click handler that toggles a genre filter and clears the category when a genre is
 * chosen.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

fun genreToggleAction(
    selected: Boolean,
    genre: String,
    selectedGenre: MutableState<String?>,
    selectedCategoryId: MutableState<String?>
): () -> Unit {
    return {
        // Clicking the genre that is already selected clears it, and clicking any other genre
        // selects it.
        selectedGenre.value = if (selected) null else genre
        // The category is left alone when a genre is deselected.
        if (!selected) {
            selectedCategoryId.value = null
        }
    }
}
