/*
 * Renders one movie as a clickable card in a lazy grid, reading fields from a loosely typed movie
 * map and deriving title, artwork, rating and year. Clicking writes that same map into the shared
 * selectedMovie state, which other composables can observe to react to the choice. Callers invoke
 * an instance like a function, passing the grid scope and an index.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import java.util.Locale

/** Grid cell rendering a single movie card; clicking it selects the movie. */
internal class MovieGridItem(
    private val items: List<Map<String, Any?>>,
    private val strings: AppStrings,
    private val selectedMovie: MutableState<Map<String, Any?>?>,
    private val artFallback: Painter,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items; an out-of-range index throws instead of being skipped.
        val movie = items[index]
        // A missing name falls back to the localized movie label before cleaning.
        val name = cleanMediaTitle(movie["name"]?.toString() ?: strings.typeMovie)
        val streamId = UrlNormalizer.normalizeXtreamId(movie["stream_id"])
        val ext = movie["container_extension"]?.toString() ?: "mp4"
        val img = desktopMediaImage(movie)
        // Formats with the US locale, so the decimal separator is always a dot; for example, 8.46
        // becomes "8.5". A missing rating gives an empty string.
        val rating = desktopEffectiveRating(movie)?.let { String.format(Locale.US, "%.1f", it) }.orEmpty()
        val year = desktopEffectiveYear(movie)
        // The click lambda is remembered per movie map, so it is rebuilt only when that map
        // changes.
        Card(
            modifier = Modifier.fillMaxWidth().height(290.dp).clickable(onClick = remember(movie) { { selectedMovie.value = movie } }),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        ) {
            MovieCardContent(img, name, artFallback, rating, year)
        }
    }
}
