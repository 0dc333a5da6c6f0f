/*
 * The details path of a movie or a series: the offline metadata index first, else the metadata
 * gateway, whose answer is saved into the index; and the part of the details screens that shows
 * what it adds: certification, runtime, director and the cast with their photos.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A movie's metadata: its row in the offline index, else the gateway's details, which are then indexed. */
internal suspend fun loadMovieMetadata(
    db: DesktopDatabase,
    client: DesktopTmdbClient,
    movie: Map<String, Any?>,
): DesktopTmdbClient.TmdbDetails? {
    val cleanTitle = cleanMediaTitle(movie["name"]?.toString().orEmpty())
    findOfflineMetadataOrEmpty(db, cleanTitle, movie).takeIf { it.isNotEmpty() }?.let { return offlineDetails(it, client::movieDetailsById) }
    return fetchTmdbDetails(movie, client, cleanTitle)?.also { saveMovieMetadata(db, cleanTitle, it, movie) }
}

/** A series' metadata the same way, through the series forms of the index and gateway helpers. */
internal fun loadSeriesMetadata(
    db: DesktopDatabase,
    client: DesktopTmdbClient,
    series: Map<String, Any?>,
): DesktopTmdbClient.TmdbDetails? {
    val cleanTitle = cleanMediaTitle(series["name"]?.toString().orEmpty())
    val selYear = series["year"]?.toString().orEmpty()
    fetchOfflineMetadata(db, cleanTitle, selYear).takeIf { it.isNotEmpty() }?.let { return offlineDetails(it, client::seriesDetailsById) }
    return fetchTmdbDetails(series, client, cleanTitle, selYear)?.also { saveSeriesMetadata(db, cleanTitle, it, series) }
}

/**
 * An offline index row (column name to text, as recordMetadataIndex wrote it) as details. The row
 * has no certification and no episode runtime: those come from the gateway's detail call by the
 * row's id ([byId]), which the client answers from its cache after the first opening.
 */
private fun offlineDetails(row: Map<String, String>, byId: (Int) -> DesktopTmdbClient.TmdbDetails?): DesktopTmdbClient.TmdbDetails {
    val tmdbId = row["tmdb_id"]?.toIntOrNull() ?: 0
    val detail = byId(tmdbId)
    return DesktopTmdbClient.TmdbDetails(
        tmdbId = tmdbId,
        overview = row["overview"].orEmpty(),
        rating = row["tmdb_rating"]?.toDoubleOrNull() ?: 0.0,
        voteCount = row["tmdb_vote_count"]?.toIntOrNull() ?: 0,
        year = row["release_year"].orEmpty(),
        genres = row["genres"].orEmpty(),
        runtimeMinutes = row["runtime"]?.toIntOrNull() ?: 0,
        cast = row["cast_names"].orEmpty(),
        director = row["director"].orEmpty(),
        certification = detail?.certification.orEmpty(),
        episodeRuntime = detail?.episodeRuntime ?: 0,
    )
}

/**
 * The certification badge and runtime, the director and the cast of a title's metadata. The cast
 * photos are looked up by name; a name without one shows the fallback art. A name opens that
 * person's titles through [onPerson] (name, director-only).
 */
@Composable
internal fun TitleMetadataCredits(
    meta: DesktopTmdbClient.TmdbDetails,
    client: DesktopTmdbClient,
    strings: AppStrings,
    artFallback: Painter,
    onPerson: (String, Boolean) -> Unit = { _, _ -> },
) {
    val names = remember(meta) { meta.cast.split(", ").filter { it.isNotBlank() } }
    val photos = remember(meta) { mutableStateOf(emptyMap<String, String>()) }
    LaunchedEffect(meta) { photos.value = withContext(Dispatchers.IO) { fetchCastPhotoUrls(names, client) } }
    val minutes = meta.runtimeMinutes.takeIf { it > 0 } ?: meta.episodeRuntime
    if (meta.certification.isNotBlank() || minutes > 0) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            DesktopAgeTierBadge(meta.certification)
            if (minutes > 0) Text("$minutes ${strings.minutesAbbr}", color = DesktopUiColors.textDim)
        }
    }
    if (meta.director.isNotBlank()) {
        Text("${strings.directorLabel} ${meta.director}", color = DesktopUiColors.text,
            modifier = Modifier.clickable { onPerson(meta.director, true) })
    }
    if (names.isEmpty()) return
    Text(strings.castLabel, color = DesktopUiColors.text, fontWeight = FontWeight.SemiBold)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(names) { name ->
            Column(Modifier.width(88.dp).clickable { onPerson(name, false) }, horizontalAlignment = Alignment.CenterHorizontally) {
                AsyncImage(
                    model = photos.value[name].orEmpty(), contentDescription = name, placeholder = artFallback, error = artFallback,
                    fallback = artFallback, contentScale = ContentScale.Crop, modifier = Modifier.size(64.dp).clip(CircleShape),
                )
                Text(name, color = DesktopUiColors.textDim, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 2)
            }
        }
    }
}
