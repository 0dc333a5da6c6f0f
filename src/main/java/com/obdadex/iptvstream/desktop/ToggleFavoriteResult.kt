/*
 * Toggles a favorite of any item type. Unlike toggleLiveFavoriteOrNull, it keeps the failure
 * inside a Result instead of discarding it.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

fun toggleFavoriteResult(
    db: DesktopDatabase,
    favoriteUrl: String,
    favoriteType: String,
    favoriteTitle: String,
    favoriteLogo: String,
): Result<Boolean> =
    runCatching {
        db.toggleFavorite(
            streamUrl = favoriteUrl,
            itemType = favoriteType,
            title = favoriteTitle,
            logo = favoriteLogo,
        )
    }
