/*
 * Loads the series catalog for the active playlist source and publishes it into the caller's
 * Compose state. For Xtream sources it fetches series categories and series, groups series-like
 * VOD streams into series entries, and appends extras merged from other sources. For any other
 * source type it keeps the M3U channels that are classified as series. Fetching runs in the
 * caller's context, and the list and loading-flag updates happen on Dispatchers.Main. Any failure
 * other than cancellation sets the catalog error and clears the loading flag.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.loadDesktopSeriesCatalog(
    db: DesktopDatabase,
    strings: AppStrings,
    credentials: MutableState<List<String>>,
    categories: MutableState<List<Map<String, Any?>>>,
    seriesList: MutableState<List<Map<String, Any?>>>,
    isLoading: MutableState<Boolean>,
    catalogError: MutableState<String?>,
) {
    try {
        // With no active source the function clears isLoading and returns early.
        val source = db.getActivePlaylistSource() ?: return withContext(Dispatchers.Main) { isLoading.value = false }
        if (source.type == "XTREAM") {
            credentials.value = listOf(source.url, source.username, source.password)
            val client = DesktopXtreamClient(source.url, source.username, source.password)
            val cats = client.getSeriesCategories()
            // Failures in the series category or series requests propagate to the catch block,
            // while the VOD calls below fall back to empty lists.
            val srs = client.getSeries()
            // Keys are normalized ids, so each series can find its category name through
            // itemCategoryName.
            val catMap = cats.associate { UrlNormalizer.normalizeXtreamId(it["category_id"]) to (it["category_name"]?.toString() ?: "") }
            val vodCategories = runCatching { client.getVodCategories() }.getOrDefault(emptyList())
            val vodCatMap = vodCategories.associate {
                UrlNormalizer.normalizeXtreamId(it["category_id"]) to (it["category_name"]?.toString() ?: "")
            }
            val vodStreams = runCatching { client.getVodStreams() }.getOrDefault(emptyList())
            val seriesVod = vodStreams
                .map { vod ->
                    vod + ("category_name" to itemCategoryName(vod, vodCatMap))
                }
                .filter { desktopIsSeriesLikeVod(it["category_name"].toString(), it["name"]?.toString() ?: "") }
            // Only the first element of the grouping result, the series entries, is used.
            val vodSeries = desktopGroupVodSeries(seriesVod, vodCatMap).first
            val (_, mergedSeries) = desktopMergedCatalogExtras(db, source)
            withContext(Dispatchers.Main) {
                // Xtream series first, then series grouped from VOD streams and extras from other sources
                val extras = vodSeries + mergedSeries
                val knownNames = cats.map { it["category_name"]?.toString() ?: "" }.toSet()
                // For example, known names {Drama} and extra names [Drama, Anime, Anime, ""] give
                // one new category, Anime, whose id is its name.
                val extraCategories = extras
                    .map { it["category_name"]?.toString() ?: "" }
                    .filter { it.isNotEmpty() && it !in knownNames }
                    .distinct()
                    .map { mapOf("category_id" to it, "category_name" to it) }
                categories.value = cats + extraCategories
                seriesList.value = srs.map { it + ("category_name" to itemCategoryName(it, catMap)) } + extras
                isLoading.value = false
            }
        } else {
            // Returns without changing any state if the playlist lookup throws or no playlist is
            // active.
            val rec = runCatching { db.getAllPlaylists().firstOrNull { it.isActive } }.getOrNull() ?: return@loadDesktopSeriesCatalog
            val pid = rec.id
            val chans = ensureDesktopM3uChannelsForPlaylist(db, pid, source.url)
            val m3 = chans
                .filter {
                    desktopCategorizeM3u(
                        it["category_id"]?.toString() ?: "",
                        it["name"]?.toString() ?: "",
                        it["direct_url"]?.toString() ?: "",
                    ) == "series"
                }
                .map { it + ("category_name" to (it["category_id"]?.toString() ?: "")) + ("_source" to rec.name) }
            val (_, mergedSeries) = desktopMergedCatalogExtras(db, source)
            withContext(Dispatchers.Main) {
                val all = m3 + mergedSeries
                categories.value = all
                    .map { it["category_name"]?.toString() ?: "" }
                    .distinct()
                    .map { mapOf("category_id" to it, "category_name" to it) }
                seriesList.value = all
                isLoading.value = false
            }
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so that the coroutine stops instead of reporting a load error.
        if (e is CancellationException) throw e
        catalogError.value = strings.catalogLoadError
        withContext(Dispatchers.Main) { isLoading.value = false }
    }
}
