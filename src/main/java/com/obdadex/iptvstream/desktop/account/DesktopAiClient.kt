/*
 * Chat, translation and poster requests each fill task-specific fields into a JSON body that post
 * tags with the task name. post then sends it on the IO dispatcher with the account's token and
 * turns the JSON reply into a Result. An error field always wins, then a url, then a reply.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obdadex.iptvstream.desktop.util.AppLogger
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Desktop client for the AI endpoint (`POST /api/ai`), authorised with the account's
 * Bearer token.
 *
 * Chat and translation return text; poster returns an image URL that the server gives
 * relative to the website and that is made absolute here.
 */
class DesktopAiClient(private val account: DesktopAccountClient) {

    /**
     * One client is shared by every request, and a response may take up to 90 seconds to arrive.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    /**
     * Failed carries either a local code ("unauthorized", "http_<status>", "ai_unavailable",
     * "network", "error") or the server's own error text; remaining is null when the reply lacks
     * it.
     */
    sealed class Result {
        data class Text(val reply: String, val remaining: Int?) : Result()
        data class Image(val url: String, val remaining: Int?) : Result()
        data class Failed(val error: String) : Result()
    }

    suspend fun chat(message: String, history: List<Pair<String, String>>, context: String): Result =
        post("chat") {
            addProperty("message", message)
            // An empty history is left out of the body altogether rather than sent as an empty
            // array.
            if (history.isNotEmpty()) {
                val arr = JsonArray()
                history.forEach { (role, text) -> arr.add(JsonObject().apply { addProperty("role", role); addProperty("text", text) }) }
                add("history", arr)
            }
            if (context.isNotBlank()) addProperty("context", context)
        }

    suspend fun translate(text: String, lang: String): Result =
        post("translate") { addProperty("text", text); addProperty("target_lang", lang) }

    suspend fun poster(title: String, kind: String = "movie"): Result =
        post("poster") { addProperty("title", title); addProperty("kind", kind) }

    private suspend fun post(task: String, fill: JsonObject.() -> Unit): Result =
        withContext(Dispatchers.IO) {
            // Without a token the call fails at once and no request is made.
            val tok = account.token ?: return@withContext Result.Failed("unauthorized")
            val body = JsonObject().apply { addProperty("task", task); fill() }
            try {
                val req = Request.Builder()
                    .url("${DesktopSecrets.AI_SERVICE_BASE_URL}/api/ai")
                    .header("Authorization", "Bearer $tok")
                    .post(body.toString().toRequestBody(JSON))
                    .build()
                http.newCall(req).execute().use { r ->
                    // A missing or non-JSON body is reported by its HTTP status code
                    val obj = r.body?.string()
                        ?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
                        ?: return@withContext Result.Failed("http_${r.code}")
                    obj.optStr("error")?.let { return@withContext Result.Failed(it) }
                    // JSON null is not a primitive, so it gives null; a non-numeric primitive
                    // makes asInt throw, which ends in Failed("error").
                    val remaining = obj.get("remaining")?.let { if (it.isJsonPrimitive) it.asInt else null }
                    obj.optStr("url")?.let { return@withContext Result.Image("${DesktopSecrets.AI_SERVICE_BASE_URL}$it", remaining) }
                    val reply = obj.optStr("reply") ?: return@withContext Result.Failed("ai_unavailable")
                    return@withContext Result.Text(reply, remaining)
                }
            } catch (e: IOException) {
                // IOException is caught before the general Exception because it is a subtype,
                // keeping connection failures reported as "network".
                AppLogger.w(TAG, "ai request unreachable: $task", e); Result.Failed("network")
            } catch (e: Exception) {
                AppLogger.w(TAG, "ai request failed: $task", e); Result.Failed("error")
            }
        }

    /**
     * Returns null for a missing key, JSON null, arrays and objects; numbers and booleans come
     * back as their string form.
     */
    private fun JsonObject.optStr(key: String): String? {
        val v = get(key) ?: return null
        return if (v.isJsonPrimitive) v.asString else null
    }

    companion object {
        private const val TAG = "AiClient"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
