/*
 * Resolves an entry title, such as a history entry's "Show • S01E02", to the id of the loaded
 * series it belongs to, comparing series keys as the VOD series grouping builds them.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.util.UrlNormalizer

/** The normalized series_id of the series in [series] whose key equals [name]'s; "" when none does. */
fun desktopResolveSeriesIdFromTitle(name: String, series: List<Map<String, Any?>>): String {
    val key = desktopVodSeriesKey(name.substringBefore(" \u2022 "))
    if (key.isBlank()) return ""
    return series.firstOrNull { desktopVodSeriesKey(it["name"]?.toString().orEmpty()) == key }
        ?.let { UrlNormalizer.normalizeXtreamId(it["series_id"]) }.orEmpty()
}
