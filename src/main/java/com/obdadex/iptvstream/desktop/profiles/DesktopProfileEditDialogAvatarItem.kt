/*
 * Renders one avatar-picker grid tile: looks up the key at the grid index and marks it selected
 * when it equals the current avatar.
 */
package com.obdadex.iptvstream.desktop.profiles

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DesktopProfileEditDialogAvatarItem(
    val items: List<String>,
    val nameState: MutableState<String>,
    val avatarState: MutableState<String>,
) {
    /**
     * remember(key) keeps one click lambda per key across recompositions; index must lie within
     * items or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val key = items[index]
        // Picking a tile makes its key the profile's avatar
        AvatarPickTile(key, nameState.value, avatarState.value == key, remember(key) { { avatarState.value = key } })
    }
}
