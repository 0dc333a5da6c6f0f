/*
 * Builds one JSON object per history entry and posts them all together with the profile, returning
 * the reply's ok flag. Each object always carries url, title, logo, kind, playback position,
 * duration and timestamp; ids and track keys are added only when present.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.pushHistory(
    client: DesktopAccountClient,
    entries: List<DesktopAccountClient.CloudHistoryEntry>,
    profile: String,
): Boolean {
    // An empty list returns false with no request sent.
    if (entries.isEmpty()) return false

    val arr = JsonArray()

    for (e in entries) {
        val o = JsonObject()

        o.addProperty("url", e.url)
        o.addProperty("title", e.title)
        o.addProperty("logo", e.logo)
        o.addProperty("kind", e.kind)
        o.addProperty("pos", e.pos)
        o.addProperty("dur", e.dur)
        o.addProperty("at", e.at)
        // Optional fields are added only when non-null, so absent values leave the key out
        // entirely.
        e.contentId?.let {
            o.addProperty("contentId", it)
        }

        // Series entries without an explicit series id fall back to their content id
        (e.seriesId ?: e.contentId.takeIf {
            // For example, kind "series" with seriesId null and contentId 42 sends seriesId 42,
            // while kind "MOVIE" with the same values sends no seriesId.
            e.kind.equals("SERIES", ignoreCase = true)
        })?.let {
            o.addProperty("seriesId", it)
        }

        e.epId?.let {
            o.addProperty("epId", it)
        }
        e.audioTrackKey?.let {
            o.addProperty("audioTrackKey", it)
        }
        e.subtitleTrackKey?.let {
            o.addProperty("subtitleTrackKey", it)
        }

        arr.add(o)
    }

    val body = JsonObject()

    body.add("entries", arr)
    body.addProperty("profile", profile)

    val obj = client.postOk("/api/history", body)

    // A null reply or a missing ok field yields false.
    return obj?.get("ok")?.asBoolean ?: false
}
