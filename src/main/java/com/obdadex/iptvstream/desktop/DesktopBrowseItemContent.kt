/*
 * Draws a browse card's body: the movie card's poster, rating badge, title and year, then the
 * item's note (its kind, or that the source does not carry it).
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A browse item's card body; a note of an item without a click is dimmed. */
@Composable
internal fun DesktopBrowseItemContent(item: DesktopBrowseItem, artFallback: Painter) {
    Column(Modifier.fillMaxWidth().height(300.dp)) {
        Box(Modifier.fillMaxWidth().weight(1f)) { MovieCardContent(item.poster, item.title, artFallback, item.rating, item.year) }
        if (item.note.isNotBlank()) {
            Text(item.note, color = if (item.onClick != null) DesktopUiColors.text else DesktopUiColors.textDim, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.padding(start = 11.dp, end = 11.dp, bottom = 10.dp))
        }
    }
}
