/*
 * Toggles the shared category filter: a click while on clears it to null, otherwise it selects
 * catId.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

internal class DesktopChannelListCategoryClick(
    private val on: Boolean,
    private val catId: String,
    private val catFilter: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        catFilter.value = if (on) null else catId
    }
}
