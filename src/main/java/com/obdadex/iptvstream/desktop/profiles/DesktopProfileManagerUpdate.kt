/*
 * Saves a profile with a fresh updatedAt timestamp on the IO dispatcher, then calls pushProfile
 * and refresh with that stamped copy.
 */
package com.obdadex.iptvstream.desktop.profiles

import com.obdadex.iptvstream.desktop.data.db.DesktopProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DesktopProfileManager.update(p: DesktopProfile) = withContext(Dispatchers.IO) {
    val stamped = p.copy(updatedAt = System.currentTimeMillis())
    db.upsertProfile(stamped); pushProfile(stamped); refresh()
}
