/*
 * Flips a live favorite on the IO dispatcher. It then mirrors the new state into the shared URL
 * set and pushes the change to the account bridge.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.account.DesktopAccountBridge
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun toggleLiveFavorite(
    ch: DesktopLiveChannelRef,
    db: DesktopDatabase,
    favoriteUrls: MutableState<Set<String>>,
) {
    // A null result from a failed toggle returns early, so no local or remote update follows.
    val nowFav = withContext(Dispatchers.IO) {
        toggleLiveFavoriteOrNull(db, ch)
    } ?: return
    favoriteUrls.value = if (nowFav) favoriteUrls.value + ch.url else favoriteUrls.value - ch.url
    DesktopAccountBridge.pushFavoriteToggle(ch.url, ch.name, ch.logo, nowFav)
}
