/*
 * Fills Compose state with the live-TV channels and categories of the active playlist source. For
 * an M3U_URL source, it keeps only the channels that desktopCategorizeM3u classes as "live" and
 * builds categories from their ids. Any other source is fetched through a DesktopXtreamClient.
 * Every failure except cancellation sets catalogError instead of propagating.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.util.AppStrings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadLiveTvCatalog(
    db: DesktopDatabase,
    strings: AppStrings,
    liveCredentials: MutableState<List<String>>,
    streams: MutableState<List<Map<String, Any?>>>,
    categories: MutableState<List<Map<String, Any?>>>,
    catalogError: MutableState<String>
) {
    try {
        // With no active source, the function returns and no state changes.
        val source = db.getActivePlaylistSource() ?: return
        // Credentials are published before any network call, in url, username, password order.
        liveCredentials.value = listOf(source.url, source.username, source.password)
        if (source.type == "M3U_URL") {
            val liveChannels = ensureDesktopM3uChannels(db, source)
                .filter { desktopCategorizeM3u(it["category_id"]?.toString().orEmpty(), it["name"]?.toString().orEmpty(), it["direct_url"]?.toString().orEmpty()) == "live" }
            withContext(Dispatchers.Main) {
                streams.value = liveChannels
                // M3U sources have no category names, so each distinct category id doubles as its name
                val categoryItems = liveChannels.map { it["category_id"].toString() }.distinct().map { mapOf("category_id" to it, "category_name" to it) }
                categories.value = categoryItems
            }
            return
        }
        val client = DesktopXtreamClient(source.url, source.username, source.password)
        // A failed login is thrown so that the catch below reports it through catalogError.
        if (!client.authenticate()) throw IllegalStateException(strings.sourceVerifyFailed)
        val categoriesResult = client.getLiveCategories()
        val streamsResult = client.getLiveStreams()
        withContext(Dispatchers.Main) {
            categories.value = categoriesResult
            streams.value = streamsResult
        }
    } catch (error: Exception) {
        // Cancellation is rethrown so that coroutine cancellation still propagates.
        if (error is CancellationException) throw error
        catalogError.value = strings.catalogLoadError
    }
}
