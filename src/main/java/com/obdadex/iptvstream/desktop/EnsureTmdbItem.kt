/*
 * Runs the TMDB override step for one item, as either movie or series.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient

internal fun ensureTmdbItem(tmdb: DesktopTmdbClient, item: Map<String, Any?>, isMovie: Boolean) {
    DesktopTmdbOverrides.ensure(tmdb, listOf(item), isMovie, 1)
}
