/*
 * Plays an episode entry of the watch history with its whole series queued, at the episode whose
 * id its link holds; the player then resumes it from the history's position. The series comes
 * from the home catalogue by the entry's content id (its series id). A series whose queue no longer
 * holds the episode opens its details instead, and an entry with no series plays its link alone.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.UrlNormalizer

internal suspend fun playHistoryEpisodeNow(
    entry: Map<String, Any?>,
    returnTo: DesktopScreen,
    db: DesktopDatabase,
    homeCatalog: State<Pair<List<Map<String, Any?>>, List<Map<String, Any?>>>>,
    returnScreen: MutableState<DesktopScreen>,
    playerIsLive: MutableState<Boolean>,
    episodeQueue: MutableState<List<DesktopEpisodePlayback>>,
    episodeIndex: MutableIntState,
    playerTitle: MutableState<String>,
    playerLogo: MutableState<String>,
    playerSeries: MutableState<Map<String, Any?>?>,
    playerSeason: MutableState<String?>,
    playerVariants: MutableState<List<Pair<String, Map<String, Any?>>>>,
    playerVariantIndex: MutableIntState,
    pendingSeries: MutableState<Map<String, Any?>?>,
    startPositionMs: MutableState<Long>,
    playerStreamUrl: MutableState<String>,
    currentScreen: MutableState<DesktopScreen>,
) {
    val url = entry["direct_url"]?.toString().orEmpty()
    if (url.isBlank()) return
    val sid = UrlNormalizer.normalizeXtreamId(entry["contentId"])
    val series = if (sid.isBlank()) null else homeCatalog.value.second.firstOrNull { UrlNormalizer.normalizeXtreamId(it["series_id"]) == sid }
        ?: mapOf("series_id" to sid, "name" to entry["name"]?.toString().orEmpty(), "cover" to entry["stream_icon"]?.toString().orEmpty())
    if (series != null) {
        // The series' queue is built as SERIES builds it, then the episode the link names is found.
        val queue = mutableStateOf(emptyList<DesktopEpisodePlayback>())
        playSeriesEpisode(series, 0, db, mutableIntStateOf(0), queue, mutableStateOf(null), mutableStateOf(null),
            mutableStateOf(""), mutableStateOf(""), mutableIntStateOf(0), mutableStateOf(0L), mutableStateOf(""))
        val at = queue.value.indexOfFirst { desktopHistoryUrlMatchesId(url, it.id) }
        if (at < 0) {
            pendingSeries.value = series
            currentScreen.value = DesktopScreen.SERIES
            return
        }
        val ep = queue.value[at]
        episodeQueue.value = queue.value
        episodeIndex.intValue = at
        playerSeason.value = ep.season
        playerTitle.value = ep.title
        playerLogo.value = ep.logo
    } else {
        episodeQueue.value = emptyList()
        playerSeason.value = null
        playerTitle.value = entry["name"]?.toString().orEmpty()
        playerLogo.value = entry["stream_icon"]?.toString().orEmpty()
    }
    playerSeries.value = series
    playerIsLive.value = false
    playerVariants.value = emptyList()
    playerVariantIndex.intValue = -1
    // The history's own link plays, so the player finds its resume point under it.
    startPositionMs.value = 0L
    playerStreamUrl.value = url
    returnScreen.value = returnTo
    currentScreen.value = DesktopScreen.PLAYER
}
