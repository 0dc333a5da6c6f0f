package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the active playlist's movie catalog and its category list into the given Compose states.
 * Any failure other than cancellation sets catalogError to the localized message instead.
 */
internal suspend fun loadDesktopCatalog(
    db: DesktopDatabase,
    strings: AppStrings,
    credentials: MutableState<List<String>?>,
    categories: MutableState<List<Map<String, Any?>>>,
    movies: MutableState<List<Map<String, Any?>>>,
    catalogError: MutableState<String?>
) {
    try {
        val srcNow = db.getActivePlaylistSource()
        when {
            // Xtream sources fetch categories and VOD streams through the client. Credentials are
            // published first, so they are set even if a later fetch throws.
            srcNow?.type == "XTREAM" -> {
                credentials.value = listOf(srcNow.url, srcNow.username, srcNow.password)
                val cli = DesktopXtreamClient(srcNow.url, srcNow.username, srcNow.password)
                val cats = cli.getVodCategories()
                val vodStreams = cli.getVodStreams()
                // Rating enrichment is optional; fall back to the raw list on failure.
                val mvs = runCatching {
                    db.enrichHomeRatings(vodStreams)
                }.getOrDefault(vodStreams)
                // Ids are normalized so that an id given as a number or as text finds the same
                // name. For example, category_id 7 and "7" give one key.
                val catMap = cats.associate {
                    UrlNormalizer.normalizeXtreamId(it["category_id"]) to (it["category_name"]?.toString() ?: "")
                }
                val (em, _) = desktopMergedCatalogExtras(db, srcNow)
                // State writes run on the main dispatcher, while the network and database work
                // above stays on the caller's context.
                withContext(Dispatchers.Main) {
                    // Extra rows carry only a category name, so that name doubles as the id.
                    // Series-style names and duplicates are dropped.
                    val extraCats = em.mapNotNull { it["category_name"]?.toString() }
                        .filterNot { desktopIsSeriesVodCategory(it) }
                        .distinct()
                        .map { n -> mapOf("category_id" to n, "category_name" to n) }
                    categories.value =
                        cats.filterNot { desktopIsSeriesVodCategory(it["category_name"]?.toString() ?: "") } + extraCats
                    // An unknown category id yields an empty category_name rather than dropping
                    // the movie.
                    val named = mvs.map { m ->
                        m + ("category_name" to (catMap[UrlNormalizer.normalizeXtreamId(m["category_id"])] ?: ""))
                    }
                    // Extras follow the Xtream movies, then air-day stub names are removed from
                    // the combined list.
                    movies.value = (named + em).filterNot { desktopIsAirDayStubName(it["name"]?.toString() ?: "") }
                }
            }
            // With no active source, every state is left unchanged.
            srcNow == null -> Unit
            else -> {
                // Any other source type is read as M3U. Without an active playlist the function
                // returns and leaves the states untouched.
                val active = runCatching { db.getAllPlaylists().firstOrNull { it.isActive } }.getOrNull() ?: return
                val listing = ensureDesktopM3uChannelsForPlaylist(db, active.id, srcNow.url)
                val m3u = listing.mapNotNull { crow ->
                    val internal = crow["category_id"]?.toString() ?: ""
                    val name = crow["name"]?.toString() ?: ""
                    val url = crow["direct_url"]?.toString().orEmpty()
                    val kind = desktopCategorizeM3u(internal, name, url)
                    if (kind != "movies") return@mapNotNull null
                    // The raw category id doubles as the category name, and _source records the
                    // playlist name.
                    crow + ("category_name" to internal) + ("_source" to active.name)
                }
                val (em, _) = desktopMergedCatalogExtras(db, srcNow)
                withContext(Dispatchers.Main) {
                    val merged = m3u + em
                    // Categories come from the merged rows, so only names that occur in some row
                    // appear.
                    val catRows = merged.mapNotNull { it["category_name"]?.toString() }
                        .filterNot { desktopIsSeriesVodCategory(it) }
                        .distinct()
                        .map { n -> mapOf("category_id" to n, "category_name" to n) }
                    categories.value = catRows
                    movies.value = merged.filterNot { desktopIsAirDayStubName(it["name"]?.toString() ?: "") }
                }
            }
        }
    } catch (e: Exception) {
        // Rethrowing keeps coroutine cancellation from being reported as a load error.
        if (e is CancellationException) throw e
        catalogError.value = strings.catalogLoadError
    }
}
