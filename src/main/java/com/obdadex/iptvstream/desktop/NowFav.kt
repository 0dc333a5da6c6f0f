/*
 * Toggles a live favourite in the database and returns the result, or null if the call throws.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal suspend fun nowFav(db: DesktopDatabase, favPlayUrl: String, name: String, channelLogo: String?): Boolean? =
    runCatching {
        db.toggleFavorite(favPlayUrl, "live", name, channelLogo.orEmpty())
    }.getOrNull()
