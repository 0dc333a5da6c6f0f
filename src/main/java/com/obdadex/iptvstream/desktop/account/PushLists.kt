/*
 * Serializes user lists, each with its nested items, into one request that also carries the ids to
 * delete and the profile. It returns the reply's ok flag.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.pushLists(
    client: DesktopAccountClient,
    lists: List<DesktopAccountClient.CloudList>,
    deletes: List<String>,
    profile: String,
): Boolean {
    // Unlike the favorites and history pushes, empty input still sends a request, so a call that
    // only deletes lists works.
    val arr = JsonArray()

    for (l in lists) {
        val items = JsonArray()

        for (item in l.items) {
            val io = JsonObject()

            io.addProperty("url", item.url)
            io.addProperty("name", item.name)
            io.addProperty("logo", item.logo)
            io.addProperty("epgId", item.epgId)
            // Item and list positions are sent exactly as given; nothing here sorts or renumbers
            // them.
            io.addProperty("position", item.position)

            items.add(io)
        }

        val o = JsonObject()

        o.addProperty("id", l.id)
        o.addProperty("name", l.name)
        o.addProperty("position", l.position)
        o.addProperty("at", l.at)
        o.add("items", items)

        arr.add(o)
    }

    val body = JsonObject()

    body.add("lists", arr)

    // The delete key is present only when there are ids, and Gson sends them as a JSON string
    // array.
    if (deletes.isNotEmpty()) body.add("delete", client.gson.toJsonTree(deletes))

    body.addProperty("profile", profile)

    val obj = client.postOk("/api/lists", body)

    // A null reply or a missing ok field yields false.
    return obj?.get("ok")?.asBoolean ?: false
}
