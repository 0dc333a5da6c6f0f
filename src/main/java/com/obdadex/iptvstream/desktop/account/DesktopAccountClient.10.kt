/*
 * Reads and writes the account's cloud channel lists for a profile against the configured CLI
 * server. cloudLists fetches a JSON "lists" array and maps each object into CloudList and
 * CloudListItem values, dropping entries it cannot identify and defaulting absent fields.
 * pushLists serializes the same fields back in an authenticated PUT and rebuilds the session
 * cookies from a 2xx reply. Both run their work on Dispatchers.IO.
 */
package com.obdadex.iptvstream.desktop.account

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull

@StabilityInferred(parameters = 0)
class DesktopAccountClient(private val session: NewPipeAuthSession) {

    private val gson = Gson()
    private val jsonMedia = "application/json".toMediaTypeOrNull()

    /**
     * Strips surrounding whitespace and every trailing slash, so " host// " becomes "host" and
     * paths can be appended with a leading slash.
     */
    private fun base(): String = Branding.cliServerUrl().trim().trimEnd('/')

    companion object

    suspend fun cloudLists(profile: String = ""): List<CloudList> = withContext(Dispatchers.IO) {
        // Treats a missing key and an explicit JSON null alike, returning null so callers can fall
        // back to a default or drop the entry.
        fun JsonObject.str(k: String): String? {
            val e = get(k)
            return if (e == null || e.isJsonNull) null else e.asString
        }
        // The profile is form-encoded, so "my tv" is sent as "my+tv"; the default empty profile
        // sends "profile=" with no value.
        val resp = get("/api/lists?profile=" + URLEncoder.encode(profile, "UTF-8"))
        // A null response or one without a "lists" key yields an empty result rather than an
        // error.
        val arr = resp?.getAsJsonArray("lists") ?: return@withContext emptyList()
        // Array elements that are not objects are skipped silently.
        arr.mapNotNull { el ->
            val o = runCatching { el.asJsonObject }.getOrNull() ?: return@mapNotNull null
            // Items are read before the id, so a malformed "items" field fails even for lists without an id.
            val items = o.getAsJsonArray("items")?.mapNotNull { ie ->
                val io = runCatching { ie.asJsonObject }.getOrNull() ?: return@mapNotNull null
                CloudListItem(
                    url = io.str("url") ?: return@mapNotNull null,
                    name = io.str("name") ?: "",
                    logo = io.str("logo") ?: "",
                    epgId = io.str("epgId") ?: "",
                    position = io.get("position")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
                )
            } ?: emptyList()
            // Lists without an id are dropped; a missing name, position, at or removed falls back
            // to "", 0, 0 and false.
            CloudList(
                id = o.str("id") ?: return@mapNotNull null,
                name = o.str("name") ?: "",
                position = o.get("position")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
                items = items,
                at = o.get("at")?.takeIf { !it.isJsonNull }?.asLong ?: 0L,
                removed = o.get("removed")?.takeIf { !it.isJsonNull }?.asBoolean ?: false,
            )
        }
    }

    /**
     * Returns true only when the server answers 204.
     */
    suspend fun pushLists(
        lists: List<CloudList>,
        deletes: List<String> = emptyList(),
        profile: String = "",
    ): Boolean = withContext(Dispatchers.IO) {
        val o = run {
            // 1. Copy the caller's lists, re-stamping removed tombstones with the current time.
            val stamped = lists.map {
                if (it.removed) it.copy(at = System.currentTimeMillis()) else it
            }

            // 2. Payload: one JSON object per list; "removed" is only sent for tombstones.
            val payload = stamped.map { l ->
                val obj = JsonObject().apply {
                    // These keys mirror the ones cloudLists reads, so a pushed list read back
                    // gives the same values, apart from the re-stamped at of tombstones.
                    addProperty("id", l.id)
                    addProperty("name", l.name)
                    addProperty("position", l.position)
                    add("items", JsonArray().apply {
                        l.items.forEach { ip ->
                            add(JsonObject().apply {
                                addProperty("url", ip.url)
                                addProperty("name", ip.name)
                                addProperty("logo", ip.logo)
                                addProperty("epgId", ip.epgId)
                                addProperty("position", ip.position)
                            })
                        }
                    })
                    addProperty("at", l.at)
                    if (l.removed) addProperty("removed", true)
                }
                obj
            }

            // 3. HTTP PUT with ?profile=; only 204 counts as success.
            val r =
                com.obdadex.iptvstream.launcher.http.LauncherHttp.put(
                    "${base()}/api/lists?profile=${java.net.URLEncoder.encode(profile, "UTF-8")}",
                    jsonMedia,
                    gson.toJson(payload).toByteArray(),
                    headers = listOf("Cookie" to (session.cookiesFor("${base()}/api/lists?profile=${java.net.URLEncoder.encode(profile, "UTF-8")}") ?: "")),
                    timeoutMs = 60_000,
                )
            val code = r.code.toInt().let { if (it == 0) 0 else it }
            val respCookies = r.headers["set-cookie"]

            // A 2xx other than 204, such as 200, still refreshes cookies but reports failure.
            val success = run {
                // Keep the cookies the server rotated on any 2xx answer.
                if (code in 200..299) session.rebuildCookies(respCookies)
                code == 204
            }
            success
        }
        o
    }

}
