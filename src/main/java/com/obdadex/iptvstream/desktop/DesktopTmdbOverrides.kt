/*
 * Loads TMDB ratings for movie and series cards into a Compose snapshot map keyed by
 * desktopIdentityKey, so readers of details() recompose when entries arrive. ensure takes up to
 * limit items that were never loaded or tried and looks each one up by tmdb_id, or else by cleaned
 * name and year. It stores only well-supported ratings.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import java.util.concurrent.ConcurrentHashMap

/** Film/dizi kartları için TMDB detaylarını (puan) yükleyip saklar. */
object DesktopTmdbOverrides {
    private val detailsByKey: SnapshotStateMap<String, DesktopTmdbClient.TmdbDetails> = mutableStateMapOf()
    /**
     * Holds keys already tried, kept even when the lookup failed or was filtered out, so those
     * items are never requested again.
     */
    private val attempted = ConcurrentHashMap.newKeySet<String>()

    fun details(item: Map<String, Any?>): DesktopTmdbClient.TmdbDetails? = detailsByKey[desktopIdentityKey(item)]

    fun ensure(
        client: DesktopTmdbClient,
        items: List<Map<String, Any?>>,
        isMovie: Boolean,
        limit: Int = 24
    ) {
        val missing = items
            .filter {
                val key = desktopIdentityKey(it)
                !detailsByKey.containsKey(key) && key !in attempted
            }
            .take(limit)
        if (missing.isEmpty()) return
        val loaded = missing
            .mapNotNull { item ->
                val key = desktopIdentityKey(item)
                attempted += key
                // Accepts a number or a numeric string: "603" gives 603, while "abc" gives null
                // and falls back to a title search.
                val tmdbId = (item["tmdb_id"] as? Number)?.toInt()
                    ?: item["tmdb_id"]?.toString()?.toIntOrNull()
                val details = runCatching {
                    when {
                        tmdbId != null && isMovie -> client.movieDetailsById(tmdbId)
                        tmdbId != null -> client.seriesDetailsById(tmdbId)
                        isMovie -> client.movieDetails(
                            cleanMediaTitle(item["name"]?.toString().orEmpty()),
                            desktopMediaYear(item).takeIf { it.isNotBlank() }
                        )
                        else -> client.seriesDetails(
                            cleanMediaTitle(item["name"]?.toString().orEmpty()),
                            desktopMediaYear(item).takeIf { it.isNotBlank() }
                        )
                    }
                }.getOrNull() ?: return@mapNotNull null
                // Keeps only a positive rating with at least 30 votes, so 7.2 from 12 votes is
                // dropped.
                details.takeIf { it.rating > 0.0 && it.voteCount >= 30 }?.let { key to it }
            }
        loaded.forEach { (key, details) -> detailsByKey[key] = details }
    }
}
