/*
 * Draws a series card's body: a poster area with optional rating and year badges over the image,
 * then a footer with the title and a subtitle of year and category. All content comes from the
 * arguments plus the category_name entry of the series map. Nothing is kept between
 * recompositions.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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

import com.obdadex.iptvstream.desktop.util.AppStrings

@Composable
internal fun SeriesCardContent(
    poster: String,
    name: String,
    artFallback: Painter,
    rating: String,
    year: String,
    series: Map<String, Any?>,
    strings: AppStrings
) {
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the poster box whatever height the footer leaves, so a two-line title
        // shrinks the image instead of overflowing the card; the card color shows behind
        // transparent or missing art.
        Box(Modifier.fillMaxWidth().weight(1f).background(DesktopUiColors.card)) {
            // The same painter covers loading, load failure and a null model, so the slot is never
            // empty; Crop fills the box and trims the edges to keep the aspect ratio.
            AsyncImage(
                model = poster,
                contentDescription = name,
                placeholder = artFallback,
                error = artFallback,
                fallback = artFallback,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Badges appear only for non-blank text, so a whitespace-only rating or year is hidden
            // too.
            if (rating.isNotBlank()) {
                Surface(Modifier.align(Alignment.TopEnd).padding(8.dp), RoundedCornerShape(8.dp), Color.Black.copy(0.72f)) { Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Star, null, tint = Color(0xFFFFD75F), modifier = Modifier.size(12.dp)); Spacer(Modifier.width(3.dp)); Text(rating, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold) } }
            }
            if (year.isNotBlank()) {
                Surface(Modifier.align(Alignment.BottomStart).padding(8.dp), RoundedCornerShape(8.dp), Color.Black.copy(0.72f)) { Text(year, Modifier.padding(horizontal = 9.dp, vertical = 5.dp), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            }
        }
        Column(Modifier.fillMaxWidth().padding(11.dp)) {
            Text(
                text = name,
                color = DesktopUiColors.text,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // A missing or null category_name becomes empty here and then falls back to
            // strings.typeSeries.
            val category = series["category_name"]?.toString().orEmpty()
            // Blank parts are dropped before joining, so year "2019" with category "Drama" gives
            // "2019 • Drama", while a blank year gives just "Drama" with no stray separator.
            Text(
                listOf(year, category.ifBlank { strings.typeSeries }).filter { it.isNotBlank() }.joinToString(" • "),
                color = Color(0xFFFFC107),
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
