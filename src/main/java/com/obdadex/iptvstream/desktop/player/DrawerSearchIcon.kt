package com.obdadex.iptvstream.desktop.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Light-gray 18dp search icon. Held at file scope so the content lambda
 * isn't recreated on each recomposition.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Search,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Color.LightGray,
    )
}
