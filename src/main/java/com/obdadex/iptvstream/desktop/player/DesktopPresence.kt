/*
 * Posts a JSON presence heartbeat for signed-in premium accounts, on the IO dispatcher so callers
 * can invoke it from any coroutine. The account client supplies the bearer token, device id and
 * premium check, and one shared OkHttp client with ten-second timeouts sends every ping.
 */
package com.obdadex.iptvstream.desktop.player

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.account.DesktopSecrets

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object DesktopPresence {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Fire-and-forget presence ping. Skipped when there is no token, the account
     * is signed out or not premium. Failures are swallowed: this must never
     * disturb playback.
     */
    suspend fun beat(
        client: DesktopAccountClient,
        playing: Boolean,
        title: String = "",
        kind: String = "",
        profile: String = "",
    ) {
        withContext(Dispatchers.IO) {
            // A missing token ends the call before state is read or a request is built.
            val token = client.token ?: return@withContext
            val state = client.state.value
            if (!state.signedIn || !client.isPremium()) return@withContext
            val body = JsonObject().apply {
                addProperty("playing", playing)
                // A null or blank device id leaves the field out entirely.
                state.deviceId?.takeIf { it.isNotBlank() }?.let { addProperty("device_id", it) }
                // Title, kind and profile are sent only while playing.
                if (playing) {
                    addProperty("title", title.take(200))
                    addProperty("kind", kind.take(20))
                    addProperty("profile", profile.take(60))
                }
            }
            runCatching {
                val req = Request.Builder()
                    .url("${DesktopSecrets.PRESENCE_BASE_URL}/api/presence")
                    .header("Authorization", "Bearer $token")
                    .post(Gson().toJson(body).toRequestBody(JSON))
                    .build()
                // The empty use block closes the response; runCatching discards any exception
                // thrown while sending.
                http.newCall(req).execute().use { }
            }
        }
    }
}
