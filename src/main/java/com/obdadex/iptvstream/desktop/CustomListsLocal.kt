/*
 * Reads the profile's custom lists from the local database for syncing.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal suspend fun customListsLocal(db: DesktopDatabase, pid: String) = db.customListsForSync(pid)
