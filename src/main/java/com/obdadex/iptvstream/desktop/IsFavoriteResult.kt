/*
 * Wraps the database favorite check so any thrown exception becomes a failed Result instead of
 * propagating.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

suspend fun isFavoriteResult(database: DesktopDatabase, url: String): Result<Boolean> =
    runCatching { database.isFavorite(url) }
