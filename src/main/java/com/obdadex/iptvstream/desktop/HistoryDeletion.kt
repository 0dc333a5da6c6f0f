/*
 * Deletes one history entry locally by its id, then in the cloud by its URL and the active
 * profile.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.account.DesktopAccountBridge
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

// Borra una entrada del historial: la copia local y, si hay cliente de cuenta,
// la copia en la nube. Toda falla es no fatal (runCatching).
internal suspend fun removeHistoryEverywhere(
    db: DesktopDatabase,
    hid: String,
    hurl: String,
) {
    // Each step has its own runCatching, so a local failure still lets the cloud deletion run.
    runCatching { db.deleteHistoryEntry(hid) }
    runCatching {
        val client = DesktopAccountBridge.client
        if (client != null) {
            // The cloud copy is keyed by URL plus profile id, not by hid.
            client.deleteCloudHistory(hurl, db.getActiveProfileId())
        }
    }
}

/**
 * Clears the active profile's whole history locally (tombstoning every entry), then on the account
 * through the bridge; the cloud clear is sent only once the local one worked.
 */
internal fun clearHistoryEverywhere(db: DesktopDatabase): Result<Int> =
    runCatching { db.clearHistory() }.onSuccess { DesktopAccountBridge.clearCloudHistory() }
