/*
 * Builds the home screen's movie and series lists for the active playlist source as a pair of item
 * maps. Xtream sources are fetched through the client; other sources use stored M3U channels,
 * classified one by one. Items get the playlist name under "_source", merged-catalog extras are
 * appended, and air-day stub names are dropped from both lists.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.util.AppLogger
import com.obdadex.iptvstream.desktop.util.UrlNormalizer

suspend fun loadDesktopHomeContent(
    database: DesktopDatabase,
    playlistName: String,
): Result<Pair<List<Map<String, Any?>>, List<Map<String, Any?>>>> = runCatching {
    // Because runCatching is inline, this return leaves the whole function with an empty pair when
    // no source is active.
    val source = database.getActivePlaylistSource() ?: return Result.success(emptyList<Map<String, Any?>>() to emptyList())
    // A failing lookup degrades to an empty set; here the ids are only logged.
    val mergedIds = runCatching { database.mergedPlaylistIds() }.getOrDefault(emptySet())
    AppLogger.i("Merge", "aktifTip=${source.type} mergedIds=$mergedIds")
    val outMovies = mutableListOf<Map<String, Any?>>()
    val outSeries = mutableListOf<Map<String, Any?>>()

    if (source.type == "XTREAM") {
        val client = DesktopXtreamClient(source.url, source.username, source.password)
        // Ids are normalized so that item lookups in itemCategoryName match whatever form the
        // server sends.
        val vodCategories = client.getVodCategories().associate { UrlNormalizer.normalizeXtreamId(it["category_id"]) to (it["category_name"]?.toString() ?: "") }
        val seriesCategories = client.getSeriesCategories().associate { UrlNormalizer.normalizeXtreamId(it["category_id"]) to (it["category_name"]?.toString() ?: "") }
        val vodItems = client.getVodStreams().map { it + ("category_name" to itemCategoryName(it, vodCategories)) }
        // Series-like entries go on to grouping; the rest stay movies.
        val (seriesVodItems, actualMovies) = vodItems.partition { desktopIsSeriesLikeVod(it["category_name"]?.toString() ?: "", it["name"]?.toString() ?: "") }
        // The first element of the result joins the series list, and the second returns to the
        // movies.
        val virtualSeries = desktopGroupVodSeries(seriesVodItems, vodCategories)
        val series = client.getSeries().map { it + ("category_name" to itemCategoryName(it, seriesCategories)) } + virtualSeries.first
        val movies = (actualMovies + virtualSeries.second)
            .filterNot { desktopIsAirDayStubName(it["name"]?.toString() ?: "") }
        // If rating enrichment throws, the movies are kept without ratings.
        outMovies.addAll(
            runCatching { database.enrichHomeRatings(movies) }.getOrDefault(movies)
                .map { it + ("_source" to playlistName) }
        )
        outSeries.addAll(series.map { it + ("_source" to playlistName) })
    } else {
        val channels = ensureDesktopM3uChannels(database, source)
        channels.forEach { channel ->
            val type = desktopCategorizeM3u(
                channel["category_id"]?.toString() ?: "",
                channel["name"]?.toString() ?: "",
                channel["direct_url"]?.toString() ?: "",
            )
            // M3U channels have no separate category name, so the category_id text fills that
            // role.
            val itemWithSource = channel + ("category_name" to (channel["category_id"]?.toString() ?: "")) + ("_source" to playlistName)
            if (type == "movies") {
                outMovies.add(itemWithSource)
            } else if (type == "series") {
                outSeries.add(itemWithSource)
            }
        }
    }

    // Extras are appended without the "_source" tag added above.
    desktopMergedCatalogExtras(database, source).let { (extraMovies, extraSeries) ->
        outMovies.addAll(extraMovies)
        outSeries.addAll(extraSeries)
    }

    // Yayin gunu taslak adlarini film ve dizi satirlarindan ayikla;
    // birlestirilmis kaynaklardan gelen ekstralar da bu filtreden gecer.
    Result.success(
        outMovies.toList().filterNot { desktopIsAirDayStubName(it["name"]?.toString() ?: "") } to
            outSeries.toList().filterNot { desktopIsAirDayStubName(it["name"]?.toString() ?: "") }
    )
}.getOrElse {
    // Any exception thrown above, from network or database, becomes a failed Result instead of
    // propagating.
    Result.failure(it)
}
