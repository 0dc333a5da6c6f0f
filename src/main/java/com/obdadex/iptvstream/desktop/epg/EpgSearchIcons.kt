package com.obdadex.iptvstream.desktop.epg

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Small search icon. */
val channelSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Search,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
}

/** Small search icon. */
val programSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Search,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
}
