/*
 * Looks up account info for each Xtream playlist that has a username, and collects the results in
 * a map keyed by playlist id.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient

// Accounts whose info cannot be fetched are left out of the map.
internal fun loadSubInfo(
    playlists: List<DesktopDatabase.DesktopPlaylistRecord>
): Map<String, Map<String, Any?>> =
    buildMap {
        playlists.forEach { pl ->
            if (pl.type == "XTREAM" && pl.username.isNotBlank()) {
                runCatching {
                    // Each playlist gets a new client built from its own credentials, and a
                    // repeated id replaces the earlier entry.
                    DesktopXtreamClient(pl.url, pl.username, pl.password).getAccountInfo()
                }.onSuccess { info ->
                    if (info != null) put(pl.id, info)
                }
            }
        }
    }
