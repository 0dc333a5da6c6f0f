/*
 * Enriches every movie and series map through enrichItem, eight coroutines at a time.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
// enrichItem is the TMDB override step for one item, ensureTmdbItem.
import com.obdadex.iptvstream.desktop.ensureTmdbItem as enrichItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * 8개씩 청크 병렬로 enrich.
 */
internal suspend fun CoroutineScope.enrichChunks(
    moviePool:  List<Map<String, Any?>>,
    seriesPool: List<Map<String, Any?>>,
    tmdb:       DesktopTmdbClient
) {
    val all = (moviePool.map { it to true } + seriesPool.map { it to false })
    // awaitAll waits for a whole chunk before starting the next, so 20 items run as 8, 8, 4.
    for (chunk in all.chunked(8)) {
        chunk.map { (m, isMovie) ->
            async { enrichItem(tmdb, m, isMovie) }
        }.awaitAll()
    }
}
