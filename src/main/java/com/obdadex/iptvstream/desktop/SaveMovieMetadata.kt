/*
 * Records fetched TMDB movie details in the local metadata index under the cleaned title,
 * returning any database error as a failed Result instead of throwing.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.util.UrlNormalizer

internal suspend fun saveMovieMetadata(
    database: DesktopDatabase,
    cleanTitle: String,
    details: DesktopTmdbClient.TmdbDetails,
    selected: Map<String, Any?>,
): Result<Unit> = runCatching {
    database.recordMetadataIndex(
        title = cleanTitle,
        dedupKey = UrlNormalizer.mediaDeduplicationKey(cleanTitle).substringBefore('|'),
        year = details.year.ifBlank { selected["year"]?.toString().orEmpty() },
        plot = details.overview,
        genre = details.genres,
        runtime = details.runtimeMinutes.toString(),
        rating = details.rating,
        ratingCount = details.voteCount,
        posterUrl = details.posterUrl,
        bannerUrl = details.backdropUrl,
        cast = details.cast,
        director = details.director,
        tmdbId = details.tmdbId.takeIf { it > 0 } ?: selected.desktopTmdbId() ?: 0,
        type = "movie",
    )
}
