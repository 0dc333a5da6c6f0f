/*
 * Renders one lazy grid cell as a rounded card for the browse item at the given index, on the
 * surface variant colour, with the inner layout delegated to DesktopBrowseItemContent and the
 * shared fallback art.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp

internal class DesktopBrowseItemCell(
    private val items: List<Any?>,
    private val artFallback: Painter,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Every entry of items must be a DesktopBrowseItem; any other value makes this cast throw.
        val item = items[index] as DesktopBrowseItem
        // remember(item) keeps the click lambda the same until the item changes; with no onClick
        // the card is disabled, so clicks do nothing.
        Card(
            onClick = remember(item) { { item.onClick?.invoke() } },
            enabled = item.onClick != null,
                colors =
                    CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    ),
            shape = RoundedCornerShape(12.dp),
        ) {
            DesktopBrowseItemContent(
                item = item,
                artFallback = artFallback,
            )
        }
    }
}
