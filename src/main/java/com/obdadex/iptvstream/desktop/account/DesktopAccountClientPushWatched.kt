/*
 * Wraps a profile's watched entries in a JSON body with the profile id, posts it through the
 * client's postOk and returns the reply's ok flag.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Account-level watched sync: posts the watched entries of a profile to `/api/watched`.
 *
 * @return the server's `ok` flag; false for an empty list, when there is no response, or when
 *   the flag is missing.
 */
internal suspend fun pushWatchedRequest(
    entries: List<DesktopAccountClient.CloudWatchedEntry>,
    client: DesktopAccountClient,
    profile: String,
): Boolean {
    // An empty list returns false without sending a request.
    if (entries.isEmpty()) return false
    val arr = JsonArray()
    for (e in entries) {
        val obj = JsonObject()
        obj.addProperty("key", e.key)
        obj.addProperty("title", e.title)
        obj.addProperty("seriesId", e.seriesId)
        obj.addProperty("epId", e.epId)
        obj.addProperty("at", e.at)
        obj.addProperty("removed", e.removed)
        arr.add(obj)
    }
    val root = JsonObject()
    root.add("entries", arr)
    root.addProperty("profile", profile)
    // A null reply or a missing ok key both give false.
    return client.postOk("/api/watched", root)?.get("ok")?.asBoolean ?: false
}
