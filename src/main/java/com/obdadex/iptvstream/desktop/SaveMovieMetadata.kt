/*
 * Records fetched TMDB movie details in the local metadata index under the cleaned title,
 * returning any database error as a failed Result instead of throwing.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.util.UrlNormalizer

private suspend fun saveMovieMetadata(
    database: DesktopDatabase,
    cleanTitle: String,
    details: DesktopTmdbClient.TmdbDetails,
    selected: Map<String, Any?>,
): Result<Unit> = runCatching {
    database.recordMetadataIndex(
        raw_title = cleanTitle,
        normalized_title = UrlNormalizer.mediaDeduplicationKey(cleanTitle).substringBefore('|'),
        year = details.year.ifBlank { selected["year"]?.toString().orEmpty() },
        overview = details.overview,
        genres = details.genres,
        runtime = details.runtimeMinutes.toString(),
        rating = details.rating,
        votes = details.voteCount,
        poster_url = details.posterUrl,
        backdrop_url = details.backdropUrl,
        cast = details.cast,
        director = details.director,
        tmdb_id = details.tmdbId.takeIf { it > 0 } ?: selected.desktopTmdbId() ?: 0,
        media_type = "movie",
    )
}
