/*
 * Applies one cloud custom list to the local database, letting the newer timestamp win.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal suspend fun upsertCustomList(
    cloud: DesktopAccountClient.CloudList,
    local: Map<String, Any>?,
    db: DesktopDatabase,
    pid: String,
) {
    // A removed cloud list deletes the local copy only when one exists and is older; a missing or
    // non-Long "at" counts as 0.
    if (cloud.removed) {
        if (local != null && cloud.at > (local["at"] as? Long ?: 0L)) db.deleteCustomList(cloud.id)
        return
    }
    // Equal or older cloud data keeps the local list, e.g. cloud 90 versus local 100 stops here.
    if (local != null && cloud.at <= (local["at"] as? Long ?: 0L)) return
    db.upsertRemoteCustomList(cloud.id, cloud.name, cloud.position, cloud.at, pid)
    val items = cloud.items.map { mapOf("url" to it.url, "name" to it.name, "logo" to it.logo, "epgId" to it.epgId) }
    db.setCustomListItems(cloud.id, items)
}
