/*
 * Click handler that selects a movie category and clears any genre filter, so the two filters are
 * never set together.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

internal class DesktopMoviesCategoryClick(
    private val catId: String,
    private val selectedCatId: MutableState<String?>,
    private val selectedGenre: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedCatId.value = catId
        selectedGenre.value = null
    }
}
