/*
 * Draws a category name as one line of small text, cut with an ellipsis, in a fixed accent colour
 * while on is true and in the dim text colour otherwise.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * on and catName are fixed at construction, so a label with a different state needs a new
 * instance.
 */
internal class DesktopChannelListCategoryLabel(
    private val on: Boolean,
    private val catName: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            catName,
            fontSize = 11.sp,
            color = if (on) Color(0xFF00D2FF) else DesktopUiColors.textDim,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
}
