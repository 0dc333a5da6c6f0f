/*
 * Fetches series details from the TMDB client, trying a known id first and then a title and year
 * search, and returns null on any failure.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient

internal fun fetchTmdbDetails(
    selected: Map<String, Any?>,
    client: DesktopTmdbClient,
    cleanTitle: String,
    selYear: String
): DesktopTmdbClient.TmdbDetails? {
    return runCatching {
        // A lookup by id that yields null still falls back to the title and year search, so a
        // stale id does not block a match.
        desktopTmdbId(selected)?.let { client.seriesDetailsById(it) ?: client.seriesDetails(cleanTitle, selYear) }
            ?: client.seriesDetails(cleanTitle, selYear)
    }.getOrNull()
}
