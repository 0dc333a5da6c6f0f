/*
 * Two-way sync between the local database and the cloud account for profile pid, covering watch
 * history, favourites, custom lists and watched marks. Each section runs in its own runCatching,
 * so an exception in one section ends only that section and the next one still runs. Inside each
 * section, cloud rows are written locally first. Local rows are then compared by timestamp against
 * the cloud copy fetched at the start of that section. All database calls are moved to
 * Dispatchers.IO. Watched marks are only pulled, never pushed.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.account.desktopFavCloudKey
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The same pid is passed to every account call as the profile.
 */
internal suspend fun CoroutineScope.syncProfileData(
    accountClient: DesktopAccountClient,
    pid: String,
    db: DesktopDatabase,
) {
    runCatching {
        val remote = accountClient.cloudHistory(pid)
        remote.forEach { r ->
            if (r.url.isBlank() || r.kind.equals("live", true)) return@forEach
            withContext(Dispatchers.IO) { applyRemoteHistory(r, db, pid) }
        }
        // If the cloud returns duplicate URLs, associateBy keeps the last one.
        val remoteByUrl = remote.associateBy { it.url }
        val local = withContext(Dispatchers.IO) { loadHistory(db) }
        // Only local entries newer than the cloud copy are pushed.
        val pushList =
            local
                .mapNotNull { h ->
                    val url = h["direct_url"]?.toString() ?: return@mapNotNull null
                    // A missing or non-Long timestamp counts as 0, so any cloud copy of that URL
                    // wins.
                    val ts = (h["timestamp"] as? Long) ?: 0L
                    val r = remoteByUrl[url]
                    // Ties go to the cloud: with a cloud at of 1000, a local ts of 1000 or 900 is
                    // skipped and only 1001 or more is pushed.
                    if (r != null && r.at >= ts) return@mapNotNull null
                    val type = h["type"]?.toString().orEmpty()
                    // Local rows whose type is live are never pushed.
                    if (type == "live") return@mapNotNull null
                    DesktopAccountClient.CloudHistoryEntry(
                        url = url,
                        title = h["name"]?.toString().orEmpty(),
                        logo = h["stream_icon"]?.toString().orEmpty(),
                        kind =
                            when (type) {
                                "episode" -> "SERIES"
                                "live" -> "LIVE"
                                else -> "MOVIE"
                            },
                        pos = ((h["positionMs"] as? Long) ?: 0L) / 1000.0,
                        dur = ((h["durationMs"] as? Long) ?: 0L) / 1000.0,
                        at = ts,
                        contentId = h["contentId"]?.toString()?.takeIf { it.isNotBlank() },
                        seriesId = if (type == "episode") h["contentId"]?.toString()?.takeIf { it.isNotBlank() } else null,
                    )
                }
        if (pushList.isNotEmpty()) {
            // At most the first 100 candidates are sent, in the order the local rows were loaded.
            accountClient.pushHistory(pushList.take(100), pid)
        }
    }

    runCatching {
        val favRemote = accountClient.cloudFavorites(pid)
        // Favourites are matched by their cloud key k, not by URL.
        val favRemoteByKey = favRemote.associateBy { it.k }
        val favLocal = withContext(Dispatchers.IO) { favoritesLocal(db, pid) }
        // Xtream catalogues are fetched at most once per sync and reused for every favourite.
        var vodCache: List<Map<String, Any?>>? = null
        var liveCache: List<Map<String, Any?>>? = null
        // The playlist source is read once and shared by every streamUrlForFav call below.
        val source = withContext(Dispatchers.IO) { db.activePlaylistSourceOrNull() }

        // Turns a cloud favourite into a local stream URL. An empty result means it could not be
        // resolved, and the caller then drops that favourite.
        suspend fun streamUrlForFav(
            kind: String,
            id: String,
        ): String {
            if (kind.equals("series", true)) return "series://$id"
            // Movies and live channels can be resolved only when the source type is XTREAM.
            if (source == null || !source.type.equals("XTREAM", true)) return ""
            val base = UrlNormalizer.normalizeServerUrl(source.url)
            return when (kind.lowercase()) {
                "movies" -> {
                    // The catalogue is fetched lazily on the first movie favourite. A failed fetch
                    // is stored as an empty list, so it is not retried during this sync.
                    if (vodCache == null) {
                        vodCache =
                            runCatching { DesktopXtreamClient(source.url, source.username, source.password).getVodStreams() }
                                .getOrNull() ?: emptyList()
                    }
                    // Both sides pass through normalizeXtreamId before comparing, so the stored
                    // stream_id and the key's id text are compared in the same form.
                    val m = vodCache.firstOrNull { UrlNormalizer.normalizeXtreamId(it["stream_id"]) == id }
                    m?.let {
                        // The container extension is lowercased and must be 2 to 5 letters or
                        // digits, otherwise mp4 is used. For example, MKV becomes mkv, while a
                        // blank or missing value gives mp4.
                        val ext = it["container_extension"]?.toString()?.lowercase()?.takeIf { e -> e.matches(Regex("[a-z0-9]{2,5}")) } ?: "mp4"
                        UrlNormalizer.buildStreamUrl(base, source.username, source.password, "movie", id, ext)
                    }
                }
                "live" -> {
                    if (liveCache == null) {
                        liveCache =
                            runCatching { DesktopXtreamClient(source.url, source.username, source.password).getLiveStreams() }
                                .getOrNull() ?: emptyList()
                    }
                    val ch = liveCache.firstOrNull { UrlNormalizer.normalizeXtreamId(it["stream_id"]) == id }
                    ch?.let {
                        val d = it["direct_url"]?.toString()
                        // A stored direct_url starting with http is used as is; otherwise a live
                        // URL with a ts extension is built.
                        if (d?.startsWith("http", true) == true) d else UrlNormalizer.buildStreamUrl(base, source.username, source.password, "live", id, "ts")
                    }
                }
                else -> ""
            }.orEmpty()
        }

        favRemote.forEach { r ->
            val id = r.k.substringAfter(':', "")
            // The id is the text after the first colon, so movies:42 gives 42. A key with no colon
            // gives a blank id and is skipped.
            if (id.isBlank()) return@forEach
            val url = streamUrlForFav(r.kind, id)
            if (url.isBlank()) return@forEach
            withContext(Dispatchers.IO) { syncFavorite(db, url, r, pid) }
        }

        val favPush =
            favLocal.mapNotNull { row ->
                val url = row["streamUrl"]?.toString().orEmpty()
                // Rows whose URL yields no cloud key are not pushed.
                val key = desktopFavCloudKey(url) ?: return@mapNotNull null
                val r = favRemoteByKey[key]
                val at = (row["at"] as? Long) ?: 0L
                // As with history, an equal timestamp leaves the cloud copy in place.
                if (r != null && at <= r.at) return@mapNotNull null
                DesktopAccountClient.CloudFavoriteEntry(
                    k = key,
                    kind = key.substringBefore(':'),
                    title = row["title"]?.toString().orEmpty(),
                    logo = row["logo"]?.toString().orEmpty(),
                    at = at.takeIf { it > 0L } ?: System.currentTimeMillis(),
                )
            }
        if (favPush.isNotEmpty()) {
            // Pushes are capped at the first 200 favourites.
            accountClient.pushFavorites(favPush.take(200), pid)
        }
    }

    runCatching {
        val listRemote = accountClient.cloudLists(pid)
        val remoteById = listRemote.associateBy { it.id }
        val listLocal = withContext(Dispatchers.IO) { customListsLocal(db, pid) }

        listRemote.forEach { r ->
            val local = listLocal.firstOrNull { it["id"] == r.id }
            withContext(Dispatchers.IO) { upsertCustomList(r, local, db, pid) }
        }

        // A local list is pushed when the cloud lacks it, or holds an older, not removed copy.
        val pushLists =
            listLocal.mapNotNull { l ->
                val id = l["id"]?.toString() ?: return@mapNotNull null
                val at = (l["at"] as? Long) ?: 0L
                val r = remoteById[id]
                // A list marked removed in the cloud is never pushed back, even if the local copy
                // is newer.
                if (r != null && (r.removed || at <= r.at)) return@mapNotNull null
                // Items are loaded only for lists that will actually be pushed.
                val items = withContext(Dispatchers.IO) { customListItemsLocal(db, id) }
                DesktopAccountClient.CloudList(
                    id = id,
                    name = l["name"]?.toString().orEmpty(),
                    position = (l["position"] as? Int) ?: 0,
                    items =
                        items.map { item ->
                            DesktopAccountClient.CloudListItem(
                                url = item["url"].toString(),
                                name = item["name"].toString(),
                                logo = item["logo"].toString(),
                                epgId = item["epgId"].toString(),
                                position = (item["position"] as? Int) ?: 0,
                            )
                        },
                    at = at,
                    removed = false,
                )
            }
        if (pushLists.isNotEmpty()) {
            // All qualifying lists are sent, with no count limit.
            accountClient.pushLists(pushLists, profile = pid)
        }
    }

    runCatching {
        // Cloud watched marks are saved locally one by one.
        val watched = accountClient.cloudWatched(pid)
        watched.forEach { r -> withContext(Dispatchers.IO) { mergeWatched(db, r, pid) } }
    }
}
