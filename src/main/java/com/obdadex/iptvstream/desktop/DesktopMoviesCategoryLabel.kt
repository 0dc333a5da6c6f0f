/*
 * Draws a movie category name on one line, bright when it is selected and dimmed otherwise.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun DesktopMoviesCategoryLabel(isSelected: Boolean, catName: String) {
    Text(
        text = catName,
        modifier = Modifier.padding(12.dp),
        color = if (isSelected) DesktopUiColors.text else DesktopUiColors.textDim,
        softWrap = false,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
