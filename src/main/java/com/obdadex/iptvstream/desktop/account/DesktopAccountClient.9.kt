/*
 * Reads, uploads and deletes the account's watched-episode records on the server, always on the IO
 * dispatcher. Reading turns the "watched" array from a profile-scoped GET into entries. Pushing
 * writes the same six fields back with the profile, and deleting sends only a key and profile to
 * the same path. Both writes return true only when the reply's "ok" is true.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows one part of the DesktopAccountClient class: the calls that read, push and delete
// the account's watched-episode records. The rest of the class is in other files.
// Members used here and declared elsewhere:
//   private fun get(path: String): JsonObject?
//   fun postOk(path: String, body: JsonObject): JsonObject?
//   class CloudWatchedEntry(key: String, title: String, seriesId: String, epId: String, at: Long, removed: Boolean)
class DesktopAccountClient {
    companion object

    /** Fetch this account's full cloud-synced watch history (tombstones included). */
    suspend fun cloudWatched(profile: String = ""): List<CloudWatchedEntry> = withContext(Dispatchers.IO) {
        // The profile is URL-encoded so it stays one query value. A null reply or a missing
        // "watched" array gives an empty list.
        val obj = get("/api/watched?profile=${URLEncoder.encode(profile, "UTF-8")}") ?: return@withContext emptyList()
        val arr = obj.getAsJsonArray("watched") ?: return@withContext emptyList()
        arr.mapNotNull { el ->
            val w = runCatching { el.asJsonObject }.getOrNull() ?: return@mapNotNull null
            CloudWatchedEntry(
                w.str("key") ?: return@mapNotNull null,
                w.str("title").orEmpty(),
                w.str("seriesId").orEmpty(),
                w.str("epId").orEmpty(),
                w.get("at")?.takeIf { !it.isJsonNull }?.asLong ?: 0L,
                w.get("removed")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
            )
        }
    }

    /** Push watch-history [entries] to the cloud. */
    suspend fun pushWatched(entries: List<CloudWatchedEntry>, profile: String = ""): Boolean = withContext(Dispatchers.IO) {
        val arr = JsonArray()
        entries.forEach { e ->
            arr.add(JsonObject().apply {
                addProperty("key", e.key)
                addProperty("title", e.title)
                addProperty("seriesId", e.seriesId)
                addProperty("epId", e.epId)
                addProperty("at", e.at)
                addProperty("removed", e.removed)
            })
        }
        // A null reply or a missing "ok" yields false.
        postOk("/api/watched", JsonObject().apply {
            add("watched", arr)
            addProperty("profile", profile)
        })?.get("ok")?.asBoolean == true
    }

    /** Delete a single cloud watched entry. */
    suspend fun deleteCloudWatched(key: String, profile: String = ""): Boolean = withContext(Dispatchers.IO) {
        postOk("/api/watched", JsonObject().apply {
            addProperty("delete", key)
            addProperty("profile", profile)
        })?.get("ok")?.asBoolean == true
    }

    /**
     * A JSON null counts as absent and gives null, so callers can fall back.
     */
    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString
}
