/*
 * Click handler that toggles a genre filter: clicking the selected genre clears it, and picking a
 * new one also clears the category selection.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

internal class DesktopMoviesGenreClick(
    private val isSelected: Boolean,
    private val genre: String,
    private val selectedGenre: MutableState<String?>,
    private val selectedCatId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedGenre.value = if (isSelected) null else genre
        if (!isSelected) selectedCatId.value = null
    }
}
