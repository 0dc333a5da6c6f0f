/*
 * Syncs cloud profiles and watch history with the account server, running each call on the IO
 * dispatcher and converting between JSON and CloudProfile or CloudHistoryEntry. Reads go through
 * get, which yields a JsonObject or null. Writes build a body with pushProfilesBody or
 * pushHistoryBody and return post's Boolean unchanged. Parsing is lenient: missing or JSON-null
 * fields fall back to empty strings, zero or false, and only entries lacking their identifying
 * field are dropped.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DesktopAccountClient {

    companion object

    /**
     * Shared by the profile settings parsing and by both push bodies.
     */
    internal val gson = Gson()

    suspend fun cloudProfiles(): List<CloudProfile> = withContext(Dispatchers.IO) {
        // A null response or a missing "profiles" array yields an empty list rather than an error.
        val arr = get("/api/profiles")?.getAsJsonArray("profiles") ?: return@withContext emptyList()
        // Elements that are not objects or that have no id are skipped, so one bad record never
        // drops the rest.
        arr.mapNotNull { e ->
            val o = runCatching { e.asJsonObject }.getOrNull() ?: return@mapNotNull null
            // A settings value that Gson cannot turn into a Map becomes null instead of failing
            // the profile.
            CloudProfile(
                id = o.get("id")?.takeUnless { it.isJsonNull }?.asString ?: return@mapNotNull null,
                name = o.get("name")?.takeUnless { it.isJsonNull }?.asString ?: "",
                avatar = o.get("avatar")?.takeUnless { it.isJsonNull }?.asString ?: "",
                isKids = o.get("is_kids")?.takeUnless { it.isJsonNull }?.asBoolean ?: false,
                settings = o.get("settings")?.takeUnless { it.isJsonNull }
                    ?.let { runCatching { gson.fromJson(it, Map::class.java) }.getOrNull() as? Map<*, *> },
                at = o.get("at")?.takeUnless { it.isJsonNull }?.asLong ?: 0L,
                removed = o.get("removed")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
            )
        }
    }

    /** Push profile upserts + deletes. */
    suspend fun pushProfiles(
        upserts: List<CloudProfile>,
        deletes: List<String>
    ): Boolean = withContext(Dispatchers.IO) {
        // Each id is serialized as a JSON string, so quotes are escaped; ids a and b give "a","b"
        // with no brackets, which pushProfilesBody receives.
        val deletesJson = deletes.joinToString(",") { gson.toJson(it) }
        val body = pushProfilesBody(upserts, gson, deletesJson)
        post("/api/profiles", body)
    }

    /** Pull the server's watch history. */
    suspend fun cloudHistory(profile: String = ""): List<CloudHistoryEntry> =
        withContext(Dispatchers.IO) {
            // `?profile=` selects that profile's watch history.
            val obj = get("/api/history?profile=${URLEncoder.encode(profile, "UTF-8")}") ?: return@withContext emptyList()
            // No "history" array means an empty list.
            val arr = obj.getAsJsonArray("history") ?: return@withContext emptyList()
            // Entries without a url are skipped, since url is the only field with no default.
            arr.mapNotNull { e ->
                val o = e.asJsonObject
                val url = o.stringField("url") ?: return@mapNotNull null
                // Server keys are shorter than the field names: pos, dur, at, logo and epId feed
                // position, duration, watchedAt, logoUrl and episodeId.
                CloudHistoryEntry(
                    url = url,
                    title = o.stringField("title") ?: "",
                    logoUrl = o.stringField("logo") ?: "",
                    kind = o.stringField("kind") ?: "",
                    position = o.get("pos")?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0,
                    duration = o.get("dur")?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0,
                    watchedAt = o.get("at")?.takeUnless { it.isJsonNull }?.asLong ?: 0L,
                    contentId = o.stringField("contentId"),
                    audioTrackKey = o.stringField("audioTrackKey"),
                    subtitleTrackKey = o.stringField("subtitleTrackKey"),
                    seriesId = o.stringField("seriesId"),
                    episodeId = o.stringField("epId"),
                    removed = o.get("removed")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
                )
            }
        }

    /** Push history entries. */
    suspend fun pushHistory(entries: List<CloudHistoryEntry>, profile: String = ""): Boolean =
        withContext(Dispatchers.IO) {
            // `?profile=` scopes the push to one profile's history.
            post("/api/history?profile=${URLEncoder.encode(profile, "UTF-8")}",
                pushHistoryBody(entries, gson))
        }
}

/**
 * Returns null for both an absent key and a JSON null, so callers pick the default with ?: or keep
 * null.
 */
private fun JsonObject.stringField(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString
