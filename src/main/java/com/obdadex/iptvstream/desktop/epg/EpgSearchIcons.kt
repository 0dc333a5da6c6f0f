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
    val search = Icons.Rounded.Search
    val modifier = Modifier
    Icon(
        imageVector = search,
        contentDescription = null,
        modifier = modifier.size(16.dp)
    )
}

/** Small search icon. */
val programSearchIcon: @Composable () -> Unit = {
    val search = Icons.Rounded.Search
    val modifier = Modifier
    Icon(
        imageVector = search,
        contentDescription = null,
        modifier = modifier.size(16.dp)
    )
}
