/*
 * Turns profile upserts and deleted ids into one JSON body, posts it through the client's postOk
 * and reduces the reply to its ok flag.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Account-level profiles sync: posts profile upserts and deletions to `/api/profiles`.
 *
 * @return the server's `ok` flag; false when there is no response or the flag is missing.
 */
internal suspend fun pushProfilesRequest(
    upserts: List<DesktopAccountClient.CloudProfile>,
    client: DesktopAccountClient,
    deletes: List<String>,
): Boolean {
    val profiles = JsonArray()
    for (p in upserts) {
        val obj = JsonObject()
        obj.addProperty("id", p.id)
        obj.addProperty("name", p.name)
        obj.addProperty("avatar", p.avatar)
        obj.addProperty("is_kids", p.isKids)
        obj.addProperty("at", p.at)
        obj.addProperty("removed", p.removed)
        // Settings go through the client's Gson, and the key is left out entirely when null.
        p.settings?.let { obj.add("settings", client.gson.toJsonTree(it)) }
        profiles.add(obj)
    }
    val root = JsonObject()
    // Empty lists omit their key, so with both empty an empty object is still posted.
    if (upserts.isNotEmpty()) root.add("profiles", profiles)
    if (deletes.isNotEmpty()) root.add("delete", client.gson.toJsonTree(deletes))
    return client.postOk("/api/profiles", root)?.get("ok")?.asBoolean ?: false
}
