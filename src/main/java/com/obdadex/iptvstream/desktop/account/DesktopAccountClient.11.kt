/*
 * Talks to the account server about subtitles and synced settings, with every call running on the
 * IO dispatcher. Each call goes through request or get and ends with an empty list, null or false
 * when no JSON comes back. Subtitle search builds a query string and maps the "subs" array to
 * OnlineSub values. A download decodes base64 content into a temporary .srt file. Settings are
 * pulled as one map and pushed one key at a time.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.net.URLEncoder

class DesktopAccountClient(internal val gson: Gson, private val state: StateFlow<AccountState>) {
    companion object

    data class AccountState(
        val signedIn: Boolean = false,
        val user: AccountUser? = null,
        val deviceId: String? = null,
        val busy: Boolean = false,
        /** Последнее сообщение об ошибке. */
        val error: String? = null,
    )

    suspend fun searchSubs(
        type: String,
        tmdb: Long?,
        query: String?,
        year: Int? = null,
        season: Int? = null,
        episode: Int? = null,
    ): List<OnlineSub> = withContext(Dispatchers.IO) {
        /**
         * A tmdb id takes priority and the free-text query is used only without it, so only the
         * query needs URL encoding; for example type "movie", tmdb 550, year 1999 gives
         * "/api/subs?type=movie&tmdb=550&year=1999".
         */
        val qs = buildString {
            append("/api/subs?type=").append(type)
            if (tmdb != null) append("&tmdb=").append(tmdb)
            else if (!query.isNullOrBlank()) append("&query=").append(URLEncoder.encode(query, "UTF-8"))
            if (year != null) append("&year=").append(year)
            // Episode is sent only together with a season and defaults to 1, so an episode passed
            // without a season is dropped.
            if (season != null) append("&season=").append(season).append("&episode=").append(episode ?: 1)
        }
        val j = request(qs, body = null, authed = true) ?: return@withContext emptyList()
        /**
         * Array elements that are not objects or lack an id are skipped, and any other missing
         * field falls back to an empty or zero default.
         */
        j.getAsJsonArray("subs")?.mapNotNull { el ->
            val o = runCatching { el.asJsonObject }.getOrNull() ?: return@mapNotNull null
            val id = o["id"]?.asLong ?: return@mapNotNull null
            OnlineSub(
                id = id,
                lang = o.optStr("lang").orEmpty(),
                name = o.optStr("name").orEmpty(),
                fps = o["fps"]?.asDouble ?: 0.0,
                hi = o["hi"]?.asBoolean ?: false,
                downloads = o["downloads"]?.asLong ?: 0L,
                trusted = o["trusted"]?.asBoolean ?: false,
            )
        } ?: emptyList()
    }

    suspend fun downloadSubToTemp(fileId: Long): String? = withContext(Dispatchers.IO) {
        val j = request("/api/subs/download", body = JsonObject().apply { addProperty("file_id", fileId) }, authed = true)
            ?: return@withContext null
        val content = j.optStr("content") ?: return@withContext null
        // Malformed base64 yields null instead of throwing out of the coroutine.
        val bytes = try {
            java.util.Base64.getDecoder().decode(content)
        } catch (e: Exception) {
            return@withContext null
        }
        // The temporary file is not deleted here, so whoever receives the path owns its cleanup.
        val tmp = java.io.File.createTempFile("iptvstream_sub_", ".srt")
        runCatching { tmp.writeBytes(bytes) }.getOrElse { return@withContext null }
        tmp.absolutePath
    }

    /** Тянем map настроек с сервера. */
    suspend fun pullAccountSettings(): Map<String, Any?>? = withContext(Dispatchers.IO) {
        val j = get("/api/settings") ?: return@withContext null
        val s = j.getAsJsonObject("settings") ?: return@withContext null
        // When parsed into a raw Map, Gson turns JSON numbers into Double values.
        runCatching {
            @Suppress("UNCHECKED_CAST")
            gson.fromJson(s, Map::class.java) as? Map<String, Any?>
        }.getOrNull()
    }

    /** Одна настройка на сервер. */
    suspend fun pushAccountSetting(key: String, value: Any?): Boolean = withContext(Dispatchers.IO) {
        val req = JsonObject().apply {
            addProperty("key", key)
            val v = value
            when (v) {
                // An explicit JsonNull keeps the "value" key in the body, and any type other than
                // Boolean or Number is sent as its toString() text.
                null -> add("value", com.google.gson.JsonNull.INSTANCE)
                is Boolean -> addProperty("value", v)
                is Number -> addProperty("value", v)
                else -> addProperty("value", v.toString())
            }
        }
        // Success means only that request returned a JSON body.
        request("/api/settings", body = req, authed = true) != null
    }

    /**
     * Three outcomes of an account call: a reply with an HTTP code and an optional body, a
     * throwable when the server was not reached, or a protocol failure with an optional cause,
     * code and detail.
     */
    sealed class AccountResponse {
        data class Responded(val code: Int, val json: JsonObject?) : AccountResponse()

        data class Unreachable(val cause: Throwable) : AccountResponse()

        data class Protocol(
            val cause: Throwable?,
            val httpCode: Int = 0,
            val detail: String = "",
        ) : AccountResponse()
    }
}
