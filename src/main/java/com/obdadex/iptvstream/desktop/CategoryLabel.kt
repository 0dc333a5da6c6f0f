/*
 * Shows a category name as a padded, single-line label that is bright when selected and dimmed
 * otherwise.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun CategoryLabel(selected: Boolean, categoryName: String) {
    // Long names are cut to one line and end in an ellipsis.
    Text(
        categoryName,
        modifier = Modifier.padding(12.dp),
        color = if (selected) DesktopUiColors.text else DesktopUiColors.textDim,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
