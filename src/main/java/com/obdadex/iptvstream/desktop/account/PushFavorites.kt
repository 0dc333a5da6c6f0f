/*
 * Turns favorite entries into a JSON array, posts it together with the profile name, and returns
 * the reply's ok flag.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.pushFavorites(
    client: DesktopAccountClient,
    entries: List<DesktopAccountClient.CloudFavoriteEntry>,
    profile: String,
): Boolean {
    // An empty list returns false without sending any request.
    if (entries.isEmpty()) return false

    val arr = JsonArray()

    for (e in entries) {
        val o = JsonObject()

        o.addProperty("k", e.k)
        o.addProperty("kind", e.kind)
        o.addProperty("title", e.title)
        o.addProperty("logo", e.logo)
        o.addProperty("at", e.at)
        // Entries marked removed are still sent, with the flag set.
        o.addProperty("removed", e.removed)

        // The url key is omitted when the entry has none, rather than sent as a JSON null.
        e.url?.let {
            o.addProperty("url", it)
        }

        arr.add(o)
    }

    val body = JsonObject()

    body.add("entries", arr)
    body.addProperty("profile", profile)

    val obj = client.postOk("/api/favorites", body)

    // A null reply or a missing ok field yields false.
    return obj?.get("ok")?.asBoolean ?: false
}
