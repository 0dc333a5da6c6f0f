/*
 * Fetches TMDB movie details for the selected item, yielding null when both lookups come back
 * empty or any call throws.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient

internal suspend fun fetchTmdbDetails(
    selected: Map<String, Any?>,
    client: DesktopTmdbClient,
    cleanTitle: String,
): DesktopTmdbClient.TmdbDetails? = runCatching {
    val tmdbId = selected.desktopTmdbId()
    // Prefer a direct id lookup, fall back to a title/year search.
    tmdbId?.let { client.movieDetailsById(it) }
        ?: client.movieDetails(cleanTitle, selected["year"]?.toString()?.removeSuffix(".0"))
}.getOrNull()
