/*
 * Reads the given profile's favorites from the local database for syncing.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal suspend fun favoritesLocal(db: DesktopDatabase, pid: String) = db.favoritesForSync(pid)
