/*
 * Flips url's membership in the selected set by assigning a new set: on removes it, off adds it.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

internal class DesktopChannelListToggle(
    private val selected: MutableState<Set<String>>,
    private val on: Boolean,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        // Adding a url that is already present leaves the set equal.
        selected.value = if (on) {
            selected.value - url
        } else {
            selected.value + url
        }
    }
}
