/*
 * Runs enrichChunks inside coroutineScope, so it returns only after all chunks finish and a
 * failing item cancels the others.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import kotlinx.coroutines.coroutineScope

/** TMDB enrich(청크 병렬)를 coroutineScope 안에서 실행. */
internal suspend fun enrichScope(
    moviePool:  List<Map<String, Any?>>,
    seriesPool: List<Map<String, Any?>>,
    tmdb:       DesktopTmdbClient
) = coroutineScope {
    enrichChunks(moviePool, seriesPool, tmdb)
}
