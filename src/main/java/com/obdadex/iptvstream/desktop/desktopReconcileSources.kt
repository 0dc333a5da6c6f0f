/*
 * Reconciles the local playlists with the account's sources: the cloud sources that this desktop
 * does not hold yet are added here, and the local sources the account lacks are pushed to it.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns how many sources were synced (cloud sources added here plus local sources pushed to the
 * account), or null when the cloud list could not be read. A source counts as held when a
 * playlist has the same normalized URL and username; a source deleted on this desktop stays
 * deleted, and a free account's limit of one source holds on both sides.
 */
internal suspend fun desktopReconcileSources(client: DesktopAccountClient, db: DesktopDatabase): Int? {
    val cloud = client.cloudSources() ?: return null
    val added = withContext(Dispatchers.IO) {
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
            db.insertCloudPlaylist(id, src.name, desktopLocalSourceType(src.type), src.url, src.username.orEmpty(), src.password.orEmpty())
            added++
        }
        added
    }
    val inCloud = cloud.map { desktopSourceKey(it.url, it.username) }.toMutableSet()
    val cloudIds = cloud.map { it.id }.toSet()
    var pushed = 0
    for (pl in withContext(Dispatchers.IO) { db.getAllPlaylists() }) {
        if (pl.id in cloudIds || !inCloud.add(desktopSourceKey(pl.url, pl.username))) continue
        // A free account's cloud keeps one source as well.
        if (!client.isPremium() && inCloud.size > 1) break
        if (desktopPushSource(client, pl)) pushed++
    }
    return added + pushed
}
