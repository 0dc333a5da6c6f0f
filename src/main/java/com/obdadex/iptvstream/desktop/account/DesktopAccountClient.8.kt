/*
 * Wraps the cloud account server's favorites and watch-history endpoints, turning JSON replies
 * into Kotlin values and Kotlin values into JSON request bodies. Each public call switches to
 * Dispatchers.IO, builds a path under the trimmed base URL and hands it to the get or postOk
 * helpers, which yield a parsed JSON object or null. Write calls reduce the reply to its "ok"
 * flag, so a null reply or a missing flag reads as false. One HttpClient and one Gson instance are
 * reused by every call.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.InetAddress
import java.net.URLEncoder
import java.net.http.HttpClient
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop-side client for the cloud account server.
 * Network calls run on `Dispatchers.IO`.
 */
class DesktopAccountClient(baseUrl: String) {

    /**
     * Stripping whitespace and trailing slashes lets paths that start with "/" be appended
     * directly, so a base ending in "/" does not produce "//api/favorites".
     */
    private val base = baseUrl.trim().trimEnd('/')
    private val gson = Gson()

    /**
     * Shared by all calls: connection attempts give up after ten seconds, and redirect replies are
     * followed automatically.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.ALWAYS)
        .build()

    /** True when this client was given a non-blank server base URL. */
    val isConfigured: Boolean get() = base.isNotBlank()

    companion object

    // ---------------------------------------------------------------- Device name

    /** A default human-readable name for this computer: the host name plus "PC". */
    private fun defaultDeviceName(): String {
        // getLocalHost can throw when the host name cannot be resolved, and runCatching turns that
        // into null.
        val host = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
        // A host of "desk" gives "desk PC"; a null host leaves just "PC".
        return listOfNotNull(host, "PC").joinToString(" ").ifBlank { "PC" }
    }

    // ---------------------------------------------------------------- Favorites

    /** A favorite as the cloud stores it; [removed] marks a deleted entry. */
    data class CloudFavoriteEntry(
        val k: String,
        val kind: String = "",
        val title: String = "",
        val logo: String = "",
        val at: Long = 0L,
        val removed: Boolean = false,
        val profile: String = "",
    )

    /** GET /api/favorites — favorites stored in the cloud for [profile]. */
    suspend fun cloudFavorites(profile: String = ""): List<CloudFavoriteEntry> = withContext(Dispatchers.IO) {
        /**
         * The profile is URL-encoded so spaces or "&" in it cannot split the query; a null reply
         * or a missing "favorites" array yields an empty list instead of an error.
         */
        val root = get("/api/favorites?profile=" + java.net.URLEncoder.encode(profile, "UTF-8")) ?: return@withContext emptyList()
        val arr = root.getAsJsonArray("favorites") ?: return@withContext emptyList()
        arr.mapNotNull { el ->
            val o = el.asJsonObject
            // Elements without a non-null "k" are dropped; the other fields fall back to "", 0 or
            // false when absent or JSON null, and profile keeps its default.
            val k = o.get("k")?.takeIf { !it.isJsonNull }?.asString ?: return@mapNotNull null
            CloudFavoriteEntry(
                k = k,
                kind = o.get("kind")?.takeIf { !it.isJsonNull }?.asString ?: "",
                title = o.get("title")?.takeIf { !it.isJsonNull }?.asString ?: "",
                logo = o.get("logo")?.takeIf { !it.isJsonNull }?.asString ?: "",
                at = o.get("at")?.takeIf { !it.isJsonNull }?.asLong ?: 0L,
                removed = o.get("removed")?.takeIf { !it.isJsonNull }?.asBoolean ?: false,
            )
        }
    }

    /** POST /api/favorites — send [entries] to the cloud for [profile]. */
    suspend fun pushFavorites(entries: List<CloudFavoriteEntry>, profile: String = ""): Boolean =
        withContext(Dispatchers.IO) {
            // Removed entries are sent too, with their removed flag and timestamp. The
            // request-level profile applies to every entry, and each entry's own profile field is
            // not written.
            val body = JsonObject().apply {
                addProperty("profile", profile)
                val arr = com.google.gson.JsonArray()
                entries.forEach { e ->
                    val o = JsonObject()
                    o.addProperty("k", e.k); o.addProperty("kind", e.kind); o.addProperty("title", e.title)
                    o.addProperty("logo", e.logo); o.addProperty("at", e.at); o.addProperty("removed", e.removed)
                    arr.add(o)
                }
                add("favorites", arr)
            }
            postOk("/api/favorites", body)?.get("ok")?.asBoolean ?: false
        }

    /** POST /api/favorites {"delete": k} — remove one favorite from the cloud. */
    suspend fun deleteCloudFavorite(k: String, profile: String = ""): Boolean = withContext(Dispatchers.IO) {
        // Uses the same endpoint as pushFavorites, with a "delete" key in place of a "favorites"
        // array.
        postOk("/api/favorites", JsonObject().apply {
            addProperty("delete", k); addProperty("profile", profile)
        })?.get("ok")?.asBoolean ?: false
    }

    // ---------------------------------------------------------------- History

    /** POST /api/history {"delete": url} — remove one watch-history entry from the cloud. */
    suspend fun deleteCloudHistory(url: String, profile: String = ""): Boolean = withContext(Dispatchers.IO) {
        postOk("/api/history", JsonObject().apply {
            addProperty("delete", url); addProperty("profile", profile)
        })?.get("ok")?.asBoolean ?: false
    }

    /** POST /api/history {"clear": true} — empty the whole cloud watch history. */
    suspend fun clearCloudHistory(profile: String = ""): Boolean = withContext(Dispatchers.IO) {
        // Removes every history entry for the given profile, not just one URL.
        postOk("/api/history", JsonObject().apply {
            addProperty("clear", true); addProperty("profile", profile)
        })?.get("ok")?.asBoolean ?: false
    }

}
