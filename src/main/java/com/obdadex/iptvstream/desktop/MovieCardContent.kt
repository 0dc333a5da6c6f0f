/*
 * Draws a movie card's body: the poster with a rating badge over it, then the title and the year
 * below. All content comes from the arguments.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/**
 * Lays out a column where the poster box takes whatever height is left after the text block below
 * it. The poster is cropped to fill that box, and artFallback shows while img loads or if it fails
 * to load. A rating badge sits over the poster's top-right corner, and the title and year sit
 * beneath the poster.
 */
@Composable
internal fun MovieCardContent(img: String, name: String, artFallback: Painter, rating: String, year: String) {
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the poster the height the text column leaves, so a two-line title
        // shrinks the poster instead of overflowing the card.
        Box(Modifier.fillMaxWidth().weight(1f).background(DesktopUiColors.card)) {
            AsyncImage(
                model = img, contentDescription = name, placeholder = artFallback, error = artFallback,
                fallback = artFallback, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
            // A blank or whitespace-only rating drops the badge entirely rather than showing an
            // empty star pill.
            if (rating.isNotBlank()) {
                // The badge sits 8 dp in from the corner on black at 72% alpha, so the poster
                // stays partly visible behind it.
                Surface(Modifier.align(Alignment.TopEnd).padding(8.dp), RoundedCornerShape(8.dp), Color.Black.copy(0.72f)) {
                    Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Star, null, tint = Color(0xFFFFD75F), modifier = Modifier.size(12.dp))
                        Spacer(Modifier.width(3.dp))
                        Text(rating, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        Column(Modifier.fillMaxWidth().padding(11.dp)) {
            // Titles stop at two lines with an ellipsis, which bounds the text column's height and
            // so the poster's share.
            Text(name, color = DesktopUiColors.text, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A blank year is left out, so the text column loses a line and the poster grows by
            // that much.
            if (year.isNotBlank()) Text(year, color = Color(0xFFFFC107), fontSize = 11.sp, maxLines = 1)
        }
    }
}
