/*
 * Finds logo and backdrop art for the playing title and writes both into Compose states. A series
 * item selects a "tv" lookup, and its absence selects "movie". Any exception leaves both states
 * untouched.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle

internal fun resolveTitleArt(
    seriesItem: Map<String, Any?>?,
    db: DesktopDatabase,
    channelTitle: String,
    titleLogoUrl: MutableState<String?>,
    titleBackdropUrl: MutableState<String?>,
) {
    runCatching {
        val kind = seriesItem?.let { "tv" } ?: "movie"
        val client = DesktopTmdbClient.fromEnvironment(db)
        val title = seriesItem?.let { item ->
            val name = item["name"]?.toString().orEmpty()
            // A blank cleaned series name falls back to the cleaned channel title.
            cleanMediaTitle(name).takeIf { it.isNotBlank() } ?: cleanMediaTitle(channelTitle)
        } ?: cleanMediaTitle(channelTitle)
        val seriesTmdbId = seriesItem?.let { desktopTmdbId(it) }
        // A null, zero or negative id skips the request.
        fun titleArt(k: String, id: Int?): DesktopTmdbClient.TitleArt? = if (id != null && id > 0) client.titleArtById(k, id) else null
        // The stored series id is tried first, then a title search of the same kind. Last comes a
        // search of the opposite kind, whose art is fetched under the swapped kind.
        var art = titleArt(kind, seriesTmdbId)
            ?: run {
                val d = if (kind == "tv") client.seriesDetails(title) else client.movieDetails(title)
                d?.let { titleArt(kind, it.tmdbId) }
            }
            ?: run {
                val d = if (kind == "tv") client.movieDetails(title) else client.seriesDetails(title)
                d?.let { titleArt(if (kind == "tv") "movie" else "tv", it.tmdbId) }
            }
        // Both states are overwritten, with null when nothing matched.
        titleLogoUrl.value = art?.logoUrl
        titleBackdropUrl.value = art?.backdropUrl
    }
}
