/*
 * Decides whether an episode entry from play history plays at once or is held back by parental
 * controls. With locking off it plays immediately. With locking on, it looks the entry up as a
 * catalog item using the entry's direct URL, name and content id, and plays only if the item is
 * found and not locked. Otherwise nothing plays now, and only when a PIN is configured is a
 * deferred play action stored in pendingParentalPlay. All player state is written by
 * playHistoryEpisodeNow through the passed state holders.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.profiles.DesktopPins

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun playHistoryEpisodeParental(
    parentalLocked: Boolean,
    entry: Map<String, Any?>,
    returnTo: DesktopScreen,
    homeCatalog: MutableState<Pair<List<Map<String, Any?>>, List<Map<String, Any?>>>>,
    db: DesktopDatabase,
    parentalPin: MutableState<String?>,
    appScope: CoroutineScope,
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
    pendingParentalPlay: MutableState<(() -> Unit)?>,
) {
    // Local helper so both unblocked paths share one forwarding call. It runs in the caller's
    // coroutine, unlike the deferred action below.
    suspend fun playNow() {
        playHistoryEpisodeNow(
            entry = entry,
            returnTo = returnTo,
            db = db,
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
        )
    }
    if (!parentalLocked) {
        playNow()
        return
    }
    // Missing entry keys become empty strings, so the lookup still runs with blank values instead
    // of failing on null.
    val item = resolveParentalCatalogItem(
        homeCatalog = homeCatalog,
        db = db,
        directUrl = entry["direct_url"]?.toString().orEmpty(),
        title = entry["name"]?.toString().orEmpty(),
        contentId = entry["contentId"]?.toString().orEmpty(),
    )
    // Unresolved or locked items only play once the parental PIN has been entered.
    if (item == null || desktopParentalItemLocked(item)) {
        // With no PIN configured, blocked items simply do not play and no action is queued.
        if (DesktopPins.parentalPinSet(parentalPin.value)) {
            // The stored action is a plain non-suspending lambda, so it launches on appScope to
            // reach the suspend playback. It captures this call's entry and state holders.
            pendingParentalPlay.value = {
                appScope.launch {
                    playHistoryEpisodeNow(
                        entry = entry,
                        returnTo = returnTo,
                        db = db,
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
                    )
                }
            }
        }
        // Blocked content returns here whether or not an action was queued, so it never reaches
        // playNow.
        return
    }
    playNow()
}
