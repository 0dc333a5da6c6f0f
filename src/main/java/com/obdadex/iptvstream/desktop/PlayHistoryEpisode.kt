/*
 * Starts playback of a history entry by passing the entry, the screen to return to and every
 * player and navigation state holder straight to playHistoryEpisodeNow. It adds no logic of its
 * own; the call only reorders the parameters, putting entry and returnTo last.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

/**
 * As an expression body, this suspends for as long as playHistoryEpisodeNow does and returns
 * whatever it returns.
 */
suspend fun playHistoryEpisode(
    entry: Map<String, Any?>,
    returnTo: DesktopScreen,
    database: DesktopDatabase,
    homeCatalog: MutableState<Pair<List<Map<String, Any?>>, List<Map<String, Any?>>>>,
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
) = playHistoryEpisodeNow(
    db = database,
    homeCatalog = homeCatalog,
    returnScreen = returnScreen,
    playerIsLive = playerIsLive,
    episodeQueue = episodeQueue,
    episodeIndex = episodeIndex,
    playerTitle = playerTitle,
    playerLogo = playerLogo,
    playerSeries = playerSeries,
    playerSeason = playerSeason,
    playerVariants = playerVariants,
    playerVariantIndex = playerVariantIndex,
    pendingSeries = pendingSeries,
    startPositionMs = startPositionMs,
    playerStreamUrl = playerStreamUrl,
    currentScreen = currentScreen,
    entry = entry,
    returnTo = returnTo,
)
