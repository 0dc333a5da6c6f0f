/*
 * Fetches TMDb details for one map: ID lookup first, then cleaned-name and year search; exceptions
 * yield null.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle

/** 단일 항목 TMDb 조회 — TMDb ID 우선, 없거나 결과가 없으면 이름+연도 검색. */
internal fun lookupTmdbDetails(
    item:       Map<String, Any?>,
    isSeries:   Boolean,
    tmdbClient: DesktopTmdbClient
): DesktopTmdbClient.TmdbDetails? = runCatching {
    // Year falls back from verified_year to year, then desktopMediaYear; a value like 2019.0
    // becomes "2019".
    val year  = (item["verified_year"] ?: item["year"] ?: desktopMediaYear(item).ifBlank { null })
        ?.toString()?.removeSuffix(".0")
    val tmdbId = desktopTmdbId(item)
    val byId = tmdbId?.let { id ->
        if (isSeries)
            tmdbClient.seriesDetailsById(id)
        else
            tmdbClient.movieDetailsById(id)
    }
    // A null ID or an empty by-ID result triggers the name search.
    byId ?: run {
        val raw = item["name"]?.toString() ?: ""
        if (isSeries) tmdbClient.seriesDetails(cleanMediaTitle(raw), year)
        else          tmdbClient.movieDetails(cleanMediaTitle(raw), year)
    }
}.getOrNull()
