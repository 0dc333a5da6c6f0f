/*
 * Toggles a live channel's favorite row. Any thrown failure becomes null, so callers can skip
 * updating their state.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

fun toggleLiveFavoriteOrNull(
    db: DesktopDatabase,
    ch: DesktopLiveChannelRef,
): Boolean? =
    runCatching {
        db.toggleFavorite(
            streamUrl = ch.url,
            itemType = "live",
            title = ch.name,
            logo = ch.logo,
        )
    }.getOrNull()
