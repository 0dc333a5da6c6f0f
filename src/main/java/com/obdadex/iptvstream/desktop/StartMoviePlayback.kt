/*
 * Resolves the movie's stream URL off the UI thread, then passes it to the parental guard along
 * with a callback that fills the shared player state and opens the player. If no URL resolves,
 * only the home error message is set.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startMoviePlayback(
    guardParentalPlay: (item: Map<String, Any?>, streamUrl: String, categoryName: String, mediaType: String, onAllowed: () -> Unit) -> Unit,
    movie: Map<String, Any?>,
    strings: AppStrings,
    db: DesktopDatabase,
    homePlaybackError: MutableState<String>,
    returnScreen: MutableState<DesktopScreen>,
    playerIsLive: MutableState<Boolean>,
    playerSeries: MutableState<Map<String, Any?>?>,
    playerTitle: MutableState<String>,
    playerLogo: MutableState<String>,
    startPositionMs: MutableState<Long>,
    playerStreamUrl: MutableState<String>,
    playerVariants: MutableState<List<Pair<String, Map<String, Any?>>>>,
    playerVariantIndex: MutableIntState,
    currentScreen: MutableState<DesktopScreen>
) {
    // The lookup gets the database and runs on the IO dispatcher, so the caller's thread does not
    // wait on it.
    val url = withContext(Dispatchers.IO) {
        resolveVodUrl(db, movie)
    }
    if (url == null) {
        homePlaybackError.value = strings.noStreamLink
        return
    }
    // Category and media type are passed empty, and every state change sits in the callback, so
    // nothing moves to the player unless the guard invokes it.
    guardParentalPlay(movie, url, "", "") {
        homePlaybackError.value = ""
        returnScreen.value = DesktopScreen.HOME
        playerIsLive.value = false
        // Clearing the series keeps series context from earlier playback out of this movie
        // session.
        playerSeries.value = null
        playerTitle.value = cleanMediaTitle(movie["name"]?.toString().orEmpty())
        playerLogo.value = desktopMediaImage(movie)
        startPositionMs.value = 0L
        playerStreamUrl.value = url
        val variants = desktopMediaVariants(movie).map { desktopVariantLabel(it) to it }
        playerVariants.value = variants
        // Select the variant whose stream id matches the movie being played
        val idx = playerVariants.value.indexOfFirst {
            UrlNormalizer.normalizeXtreamId(it.second["stream_id"]) ==
                UrlNormalizer.normalizeXtreamId(movie["stream_id"])
        }
        playerVariantIndex.intValue = idx
        currentScreen.value = DesktopScreen.PLAYER
    }
}
