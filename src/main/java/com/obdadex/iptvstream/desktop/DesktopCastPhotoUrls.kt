/*
 * Looks up a photo URL for each cast name, one at a time; a failed lookup maps that name to an
 * empty string instead of throwing.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient

suspend fun fetchCastPhotoUrls(
    names: List<String>,
    tmdbClient: DesktopTmdbClient,
): Map<String, String> =
    names.associateWith { n ->
        runCatching { tmdbClient.personPhotoUrl(n) }.getOrDefault("")
    }
