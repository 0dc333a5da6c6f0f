/*
 * Finds the catalogue item a play request stands for, so the parental guard can judge it: by its
 * content id, by its link (an item's own link, or a movie's stream id in an Xtream movie link),
 * among the active source's live channels, which the movie and series pair does not hold, and
 * last by its cleaned title.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.State
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The movie, series or live channel that [contentId], [directUrl] or [title] names, or null when
 * none does. A live channel comes back as a map of its name, category name, link and logo.
 */
internal suspend fun resolveParentalCatalogItem(
    homeCatalog: State<Pair<List<Map<String, Any?>>, List<Map<String, Any?>>>>,
    db: DesktopDatabase,
    directUrl: String,
    title: String,
    contentId: String,
): Map<String, Any?>? {
    val (movies, series) = homeCatalog.value
    val cid = UrlNormalizer.normalizeXtreamId(contentId)
    if (cid.isNotBlank()) {
        (series.firstOrNull { UrlNormalizer.normalizeXtreamId(it["series_id"]) == cid }
            ?: movies.firstOrNull { UrlNormalizer.normalizeXtreamId(it["stream_id"]) == cid })?.let { return it }
    }
    if (directUrl.isNotBlank()) {
        (movies + series).firstOrNull { it["direct_url"]?.toString() == directUrl }?.let { return it }
        if ("/movie/" in directUrl) {
            movies.firstOrNull { desktopHistoryUrlMatchesId(directUrl, UrlNormalizer.normalizeXtreamId(it["stream_id"])) }?.let { return it }
        }
        withContext(Dispatchers.IO) { desktopLoadLiveChannels(db) }.firstOrNull { it.url == directUrl }?.let { ch ->
            return mapOf("name" to ch.name, "category_name" to ch.categoryName, "direct_url" to ch.url, "stream_icon" to ch.logo)
        }
    }
    val key = desktopFoldTitleText(cleanMediaTitle(title.substringBefore(" \u2022 ")))
    if (key.isBlank()) return null
    return (movies + series).firstOrNull { desktopFoldTitleText(cleanMediaTitle(it["name"]?.toString().orEmpty())) == key }
}
