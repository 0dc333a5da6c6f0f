/*
 * Chooses a subtitle search for the current playback and returns its results. Series data with a
 * valid queue entry leads to an episode search; any other non-live playback leads to a movie
 * search by channel title. Live playback gets no results.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.account.DesktopAccountBridge
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle

suspend fun loadSubtitleOptions(
    isLive: Boolean,
    channelTitle: String,
    episodeQueue: List<DesktopEpisodePlayback>,
    episodeIndex: Int,
    seriesItem: Map<String, Any>?,
): List<DesktopAccountClient.OnlineSub> {
    // Without an account client, no search is made and an empty list is returned.
    val client = DesktopAccountBridge.client ?: return emptyList()
    val ep = episodeQueue.getOrNull(episodeIndex)
    // Series data takes priority over isLive. An out-of-range episodeIndex falls through to the
    // later branches.
    if (seriesItem != null && ep != null) {
        val tmdb = seriesItem.desktopTmdbId()?.toLong()
        val name = seriesItem["name"]?.toString().orEmpty()
        val q = cleanMediaTitle(name)
        return client.searchSubs(
            type = "episode",
            tmdb = tmdb,
            query = q,
            season = ep.season.toIntOrNull(),
            episode = ep.episodeNumber,
        )
    }
    if (!isLive) {
        return client.searchSubs(type = "movie", tmdb = null, query = channelTitle)
    }
    return emptyList()
}
