/*
 * Decides whether a playback request runs at once or is parked until the parental PIN is entered.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.profiles.DesktopPins

suspend fun guardParentalPlay(
    url: String,
    title: String,
    contentId: String,
    play: () -> Unit,
    homeCatalog: MutableState<Pair<List<Map<String, Any?>>, List<Map<String, Any?>>>>,
    database: DesktopDatabase,
    parentalPin: MutableState<String?>,
    pendingParentalPlay: MutableState<(() -> Unit)?>,
) {
    val catalogItem = resolveParentalCatalogItem(homeCatalog, database, url, title, contentId)
    // Unknown or locked items wait for the parental PIN before playing.
    if (catalogItem != null && !desktopParentalItemLocked(catalogItem)) {
        play()
    } else if (DesktopPins.parentalPinSet(parentalPin.value)) {
        // Only one request is held here; a newer blocked request replaces an older one still
        // waiting.
        pendingParentalPlay.value = play
    }
}
