/*
 * Writes fetched TMDB details into the metadata index as a "tv" entry, filling blank or missing
 * fields from the selected item. Any exception from the database or the key builder comes back as
 * a failed Result instead of being thrown.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.util.UrlNormalizer

internal fun saveSeriesMetadata(db: DesktopDatabase, cleanTitle: String, details: DesktopTmdbClient.TmdbDetails, selected: Map<String, Any?>): Result<Unit> {
    return runCatching {
        db.recordMetadataIndex(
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
            tmdbId = details.tmdbId.takeIf { it > 0 } ?: desktopTmdbId(selected) ?: 0,
            type = "tv"
        )
    }
}
