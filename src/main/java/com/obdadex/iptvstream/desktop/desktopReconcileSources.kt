/*
 * Adds the account's cloud sources that this desktop does not hold yet to the local playlists.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns how many cloud sources were added, or null when the cloud list could not be read. A
 * source counts as held when a local playlist has the same normalized URL and username; a source
 * deleted on this desktop stays deleted, and a free account's limit of one source holds.
 */
internal suspend fun desktopReconcileSources(client: DesktopAccountClient, db: DesktopDatabase): Int? {
    val cloud = client.cloudSources() ?: return null
    return withContext(Dispatchers.IO) {
        val local = db.getAllPlaylists()
        val held = local.map { desktopSourceKey(it.url, it.username) }.toMutableSet()
        val ids = local.map { it.id }.toSet()
        var added = 0
        for (src in cloud) {
            // A free account keeps one source here too, whatever the cloud holds.
            if (desktopSourceLimitReached(db, client)) break
            if (src.url.isBlank() || desktopSourceTombstoned(db, src.url, src.username.orEmpty())) continue
            if (!held.add(desktopSourceKey(src.url, src.username))) continue
            val id = src.id.ifBlank { java.util.UUID.randomUUID().toString() }
            if (id in ids) continue
            db.insertCloudPlaylist(id, src.name, src.type, src.url, src.username.orEmpty(), src.password.orEmpty())
            added++
        }
        added
    }
}
