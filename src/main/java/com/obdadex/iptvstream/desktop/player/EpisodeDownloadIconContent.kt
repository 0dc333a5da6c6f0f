/*
 * The download icon of an episode row in the player's episode list.
 */
package com.obdadex.iptvstream.desktop.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obdadex.iptvstream.desktop.util.AppStrings

/**
 * Draws the download glyph for an episode row at 18 dp in light grey, using the downloads title
 * from the given strings as its content description; it keeps no state and handles no click
 * itself.
 */
@Composable
internal fun EpisodeDownloadIconContent(strings: AppStrings) {
    Icon(Icons.Rounded.Download, contentDescription = strings.downloadsTitle, tint = Color.LightGray, modifier = Modifier.size(18.dp))
}
