/*
 * Wraps the account web API for the desktop app and keeps the signed-in session in the app
 * database. restore loads a stored token, user and device id into the state flow. persistAuth
 * writes a new token and user to both the database and the flow. Every HTTP call goes through
 * requestRaw, which sorts outcomes into AccountResponse variants. The request, postOk and
 * appVersion helpers then reduce those outcomes to a JSON body or null.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppLogger
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class DesktopAccountClient(private val db: DesktopDatabase) {

    companion object {
        private const val TAG = "AccountClient"
        const val BASE_URL = "https://api.example"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()

    private val _state = MutableStateFlow(AccountState())
    val state = _state.asStateFlow()

    /**
     * Volatile because restore and persistAuth write it while requestRaw may read it from IO
     * threads.
     */
    @Volatile var token: String? = null
        private set

    /**
     * The 64-slot extra buffer lets emitters run ahead of slow collectors before an emit has to
     * suspend.
     */
    private val _incoming = MutableSharedFlow<RemoteCommand>(extraBufferCapacity = 64)
    val incoming = _incoming.asSharedFlow()
    @Volatile private var pollJob: Job? = null

    /**
     * Returns null when the key is missing or its value is JSON null, an object or an array.
     * Numbers and booleans come back as their string form.
     */
    private fun JsonObject.optStr(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /** Restores a persisted session. */
    fun restore() {
        // A blank stored token counts as no session.
        token = db.getSetting("account_token")?.takeIf { it.isNotBlank() }
        val u = db.getSetting("account_user")?.let {
            // A malformed stored user JSON becomes null instead of making restore fail.
            runCatching { gson.fromJson(it, AccountUser::class.java) }.getOrNull()
        }
        val dev = db.getSetting("account_device_id")?.takeIf { it.isNotBlank() }
        // Without a token the current state is left unchanged, not reset.
        if (token != null) _state.value = AccountState(isLoggedIn = true, user = u, deviceId = dev)
    }

    private fun persistAuth(token: String, user: AccountUser?) {
        this.token = token
        db.setSetting("account_token", token)
        // A null user keeps the previously stored user, both in the database and in the state.
        user?.let { db.setSetting("account_user", gson.toJson(it)) }
        _state.value = _state.value.copy(isLoggedIn = true, user = user ?: _state.value.user, error = null)
    }

    /**
     * Central request executor — HTTP + JSON parsing only, no error mapping.
     * When [authed] is true the session token is sent, and a 401 signs this client out locally.
     */
    internal fun requestRaw(path: String, body: JsonObject?, authed: Boolean, baseUrl: String = BASE_URL): AccountResponse {
        val b = Request.Builder().url("$baseUrl$path")
            .header("User-Agent", "DESKTOP-CLIENT/1.0.48 (Windows)")
            .header("Accept", "application/json")
        if (authed) {
            // Fails before any network call when no session exists.
            val t = token ?: return AccountResponse.Unreachable(IllegalStateException("no session token"))
            b.header("Authorization", "Bearer $t")
        }
        // A null body means GET; any body is serialized and sent as a JSON POST.
        if (body == null) b.get() else b.post(gson.toJson(body).toRequestBody(JSON))
        val r = try { http.newCall(b.build()).execute() } catch (e: Exception) {
            AppLogger.w(TAG, "account request failed: $path", e)
            // An IOException is a transport failure; anything else is a client-side build/execute bug.
            return if (e is IOException) AccountResponse.Unreachable(e) else AccountResponse.Protocol(e, phase = "request build/execute")
        }
        return r.use {
            val text = try { it.body?.string() } catch (e: Exception) {
                AppLogger.w(TAG, "account response read failed: $path", e)
                return AccountResponse.Unreachable(e)
            }
            // A blank body still yields Responded, with a null json. A body that is valid JSON but
            // not an object, such as an array, throws here and is reported as Protocol.
            val json = if (text.isNullOrBlank()) null else try { JsonParser.parseString(text).asJsonObject }
            catch (e: Exception) {
                AppLogger.w(TAG, "account non-JSON response HTTP ${it.code} for $path: ${text.take(160)}", e)
                return AccountResponse.Protocol(e, it.code, "non-json body")
            }
            // Only authed calls clear the session on 401; a 401 on an unauthenticated call just
            // passes through.
            if (it.code == 401 && authed) signOutLocally()
            val err = json?.optStr("error")
            // Server errors are logged at warning level, other non-2xx statuses at debug level.
            if (it.code >= 500) AppLogger.w(TAG, "account HTTP ${it.code} for $path: ${err ?: "no error field"}")
            else if (!it.isSuccessful) AppLogger.d(TAG, "account HTTP ${it.code} for $path: ${err ?: "no error field"}")
            AccountResponse.Responded(it.code, json)
        }
    }

    /** Returns the JSON body of any non-401 response, or null when there is no usable answer. */
    private fun request(path: String, body: JsonObject? = null, authed: Boolean = true): JsonObject? {
        val o = requestRaw(path, body, authed)
        // For example, a 404 with a JSON body returns that body. A 401, Unreachable or Protocol
        // result returns null.
        return (o as? AccountResponse.Responded)?.takeIf { it.code != 401 }?.json
    }
    private fun post(path: String, body: JsonObject?, authed: Boolean = true) = request(path, body, authed)
    private fun get(path: String) = request(path, null, true)

    /**
     * Authed request that counts as succeeded only for a 2xx status whose body has no
     * `error` field; returns that body, or null otherwise.
     */
    private fun postOk(path: String, body: JsonObject?): JsonObject? {
        val r = requestRaw(path, body, true) as? AccountResponse.Responded ?: return null
        // A 204 with an empty body passes this check but then yields null, because its json is
        // null.
        if (r.code !in 200..299) return null
        return r.json?.takeIf { it.optStr("error") == null }
    }

    /** Fetches the app version manifest (no auth); null when unavailable or malformed. */
    suspend fun appVersion(): AppVersionManifest? = withContext(Dispatchers.IO) {
        val o = request("/api/version", null, false) ?: return@withContext null
        runCatching {
            // A response without a platforms object gives a default manifest rather than null.
            val platforms = o.getAsJsonObject("platforms") ?: return@runCatching AppVersionManifest()
            AppVersionManifest(platforms.entrySet().associate { (k, v) ->
                val p = v.asJsonObject
                // A missing mandatory flag means false. One platform entry that is not an object
                // makes the whole parse fail, so the result is null.
                k to AppRelease(p.optStr("versionName"), p.optStr("url"), p.optStr("storeUrl"), p.get("mandatory")?.asBoolean ?: false)
            })
        }.getOrNull()
    }

}
