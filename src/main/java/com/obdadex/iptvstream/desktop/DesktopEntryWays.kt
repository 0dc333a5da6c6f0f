/*
 * The ways from a history or favourite entry into details and the player, shared by HOME, HISTORY
 * and FAVORITES: a stream plays through the app's parental guard, an episode resumes with its series
 * queued through playHistoryEpisodeParental, and any other entry goes through EntryClickAction, which
 * opens a movie's details on MOVIES or a series' on SERIES. Back from the player returns to the
 * screen that made it.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import kotlinx.coroutines.launch

/** The ways in of [returnTo]'s entries; [parentalLocked] is whether the parental lock is on. */
@Suppress("UNCHECKED_CAST")
internal class DesktopEntryWays(
    private val app: DesktopAppState,
    private val player: DesktopPlayerState,
    private val db: DesktopDatabase,
    private val currentScreen: MutableState<DesktopScreen>,
    private val returnTo: DesktopScreen,
    private val parentalLocked: Boolean,
) {
    private val seriesState = derivedStateOf { app.homeCatalog.value.second as List<Map<String, Any>> }
    private val moviesState = derivedStateOf { app.homeCatalog.value.first as List<Map<String, Any>> }

    /** Plays [url] once the parental guard lets it; the player resumes it from its history. */
    fun playUrl(name: String, url: String, logo: String, live: Boolean, contentId: String) {
        app.guard(null, url, name, contentId) { player.play(url, name, logo, live, returnTo, currentScreen) }
    }

    /** Resumes a history episode where it stopped, with its series queued. */
    fun resumeEpisode(entry: Map<String, Any?>) {
        app.scope.launch {
            playHistoryEpisodeParental(parentalLocked, entry, returnTo, app.homeCatalog, db, app.parentalPin, app.scope,
                player.returnScreen, player.isLive, player.episodeQueue, player.episodeIndex, player.title, player.logo, player.series,
                player.season, player.variants, player.variantIndex, app.pendingSeries, player.startPositionMs, player.streamUrl,
                currentScreen, app.pendingParentalPlay)
        }
    }

    /** Takes [entry] EntryClickAction's way: live plays, a movie or series opens its details. */
    fun open(entry: Map<String, Any?>) {
        val contentId = entry["contentId"]?.toString().orEmpty()
        EntryClickAction(entry as Map<String, Any>, { app.openSeries(it, currentScreen) }, ::resumeEpisode,
            { name, url, live, logo -> playUrl(name, url, logo, live, contentId) }, entry["name"]?.toString().orEmpty(),
            { app.openMovie(it, currentScreen) }, seriesState, moviesState)()
    }

    /** Continue watching: an episode resumes where it stopped; other entries take [open]'s way. */
    fun resume(entry: Map<String, Any?>) {
        if (entry["type"] == "episode") resumeEpisode(entry) else open(entry)
    }
}
