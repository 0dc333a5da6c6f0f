/*
 * Sends one finished playback as a single cloud history entry for the active profile. Any error
 * from the conversion or the upload is caught and dropped.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.account.DesktopAccountBridge
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

suspend fun pushWatchHistory(
    accountClient: DesktopAccountClient,
    hUrl: String,
    hTitle: String,
    hLogo: String,
    hType: String,
    hPos: Long,
    hDur: Long,
    hCid: String,
    db: DesktopDatabase
) {
    runCatching {
        // Only "live" and "episode" get their own types, so any other value, including an empty
        // one, is sent as MOVIE.
        val contentType = when (hType) {
            "live" -> "LIVE"; "episode" -> "SERIES"; else -> "MOVIE"
        }
        // Position and duration arrive in milliseconds and are sent as seconds, so an hPos of
        // 90500 becomes 90.5. A blank hCid is sent as a null catalog id.
        accountClient.pushHistory(
            listOf(
                DesktopAccountClient.CloudHistoryEntry(
                    streamUrl = hUrl,
                    title = hTitle,
                    logo = hLogo,
                    contentType = contentType,
                    positionSeconds = hPos / 1000.0,
                    durationSeconds = hDur / 1000.0,
                    endedAtEpochMs = System.currentTimeMillis(),
                    catalogId = hCid.takeIf { it.isNotBlank() }
                )
            ),
            profileId = db.getActiveProfileId()
        )
    }
}

/**
 * Sends the active profile's history entry of [streamUrl], as the player just wrote it, to the
 * account in the background; without an account client nothing is sent.
 */
internal fun pushRecordedHistory(db: DesktopDatabase, streamUrl: String) {
    val client = DesktopAccountBridge.client ?: return
    GlobalScope.launch(Dispatchers.IO) {
        val h = runCatching { db.getHistoryEntry(streamUrl) }.getOrNull() ?: return@launch
        pushWatchHistory(client, streamUrl, h["name"].toString(), h["stream_icon"].toString(), h["type"].toString(),
            h["positionMs"] as? Long ?: 0L, h["durationMs"] as? Long ?: 0L, h["contentId"].toString(), db)
    }
}
