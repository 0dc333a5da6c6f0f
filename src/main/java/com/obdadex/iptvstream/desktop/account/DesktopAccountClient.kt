/*
 * Maps stream URLs to cloud favorite keys, cloud schemes to favorites types, and account responses
 * to error codes.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppLogger
import java.io.IOException
import java.net.InetAddress
import java.net.URLEncoder
import java.net.http.HttpClient
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cloud keys for desktop favorites. Only the category-scoped schemes are emitted
 * (`live:`/`movies:`/`series:`).
 *
 * Provider URLs under `/live/` or `/movie/` key by their last path segment without extension;
 * other `http` URLs key by an FNV-1a 32-bit hash of the whole URL (base 36, unsigned).
 */

private fun desktopFnv1a32(s: String): String {
    // The offset basis is too large for an Int literal, so toInt keeps its 32 bits; the multiply
    // below wraps the same way.
    var h = 0x811c9dc5.toInt()
    for (c in s) {
        h = h xor c.code
        h *= 0x01000193
    }
    return Integer.toUnsignedString(h, 36)
}

fun desktopFavCloudKey(streamUrl: String): String? {
    // Series grouping → "series:<uid>".
    // Exception: ids like "series://vodgrp_<hash>" stay local only and get no cloud key.
    return when {
        streamUrl.startsWith("series://") -> {
            val id = streamUrl.removePrefix("series://")
            if (id.startsWith("vodgrp_")) null else "series:$id"
        }

        "/movie/" in streamUrl ->
            "movies:${streamUrl.substringAfterLast('/').substringBeforeLast('.')}"

        "/live/" in streamUrl ->
            "live:${streamUrl.substringAfterLast('/').substringBeforeLast('.')}"

        streamUrl.startsWith("http") -> {
            val path = streamUrl.substringBefore('?').lowercase()
            val live = path.endsWith(".m3u8") || path.endsWith(".ts") || '.' !in path.substringAfterLast('/')
            "${if (live) "live:u" else "movies:u"}${desktopFnv1a32(streamUrl)}"
        }

        else -> null
    }
}

/** Online `favorites` type (`live`|`series`|`video`) from a cloud key's scheme. */
fun desktopFavTypeOf(cloudKind: String): String = when (cloudKind.lowercase()) {
    "series" -> "series"
    "movies", "movie" -> "video"
    else -> "live"
}

/**
 * Stable error code for an [DesktopAccountClient.AccountResponse]: the server's own `error`
 * string when present, otherwise a code derived from the HTTP status.
 */
fun accountErrorCode(outcome: DesktopAccountClient.AccountResponse): String = when (outcome) {
    is DesktopAccountClient.AccountResponse.Unreachable -> "network"
    is DesktopAccountClient.AccountResponse.Protocol ->
        if (outcome.httpCode >= 500) "server_error" else "protocol_error"
    is DesktopAccountClient.AccountResponse.Responded -> {
        // Only a non-blank primitive error counts; an object or an empty string falls back to the
        // status mapping.
        val serverError = outcome.json
            ?.get("error")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?.takeIf { it.isNotBlank() }
        serverError ?: when {
            outcome.code == 401 -> "invalid_credentials"
            outcome.code == 429 -> "rate_limited"
            outcome.code >= 500 -> "server_error"
            // A 2xx reply without an error string still gets a code; a 404 becomes http_404.
            outcome.code in 200..299 -> "unexpected_response"
            else -> "http_${outcome.code}"
        }
    }
}

/*
 * Wraps the account web API for the desktop app and keeps the signed-in session in the app
 * database. restore loads a stored token, user and device id into the state flow. persistAuth
 * writes a new token and user to both the database and the flow. Every HTTP call goes through
 * requestRaw, which sorts outcomes into AccountResponse variants. The request, postOk and
 * appVersion helpers then reduce those outcomes to a JSON body or null.
 */


private const val KEY_USER = "account_user"

class DesktopAccountClient(private val db: DesktopDatabase) {

    companion object {
        private const val TAG = "AccountClient"
        const val BASE_URL = "https://api.example"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    internal val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Shared by the profile settings parsing and by both push bodies.
     */
    internal val gson = Gson()

    /**
     * Starts as a default AccountState and is reset to one on sign-out; registerThisDevice reads
     * its deviceId.
     */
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
    /** Remote commands received for this device. */
    private val _incoming = MutableSharedFlow<RemoteCommand>(extraBufferCapacity = 64)
    val incoming = _incoming.asSharedFlow()
    /**
     * Volatile so that startReceiver and stopReceiver, called from different threads, see the
     * current job.
     */
    @Volatile private var pollJob: Job? = null

    /**
     * Returns null when the key is missing or its value is JSON null, an object or an array.
     * Numbers and booleans come back as their string form.
     */
    private fun JsonObject.optStr(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString
    @JvmName("optStrOf")
    private fun optStr(o: JsonObject, key: String): String? = o.optStr(key)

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
        if (token != null) _state.value = AccountState(signedIn = true, user = u, deviceId = dev)
    }

    private fun persistAuth(token: String, user: AccountUser?) {
        this.token = token
        db.setSetting("account_token", token)
        // A null user keeps the previously stored user, both in the database and in the state.
        user?.let { db.setSetting("account_user", gson.toJson(it)) }
        _state.value = _state.value.copy(signedIn = true, user = user ?: _state.value.user, error = null)
    }

    /**
     * Central request executor — HTTP + JSON parsing only, no error mapping.
     * When [authed] is true the session token is sent, and a 401 signs this client out locally.
     */
    internal fun requestRaw(path: String, body: JsonObject?, authed: Boolean, baseUrl: String = DesktopSecrets.ACCOUNT_API_BASE_URL): AccountResponse {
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
            return if (e is IOException) AccountResponse.Unreachable(e) else AccountResponse.Protocol(e, detail = "request build/execute")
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
    internal fun postOk(path: String, body: JsonObject?): JsonObject? {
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


    /*
     * Wraps HTTP calls for desktop account features: loading a public coffee-support config, logging
     * in or registering, and asking for a pairing code. Blocking OkHttp calls run on Dispatchers.IO.
     * Login writes its loading flag and error code into a private state flow before and after the
     * request.
     */



    /** Coffee config from the public promos.json (no login); null on any failure. */
    suspend fun coffeeConfig(): CoffeeConfig? = withContext(Dispatchers.IO) {
        try {
            http.newCall(Request.Builder().url("${DesktopSecrets.ACCOUNT_PUBLIC_API_BASE_URL}/promos.json").get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val s = resp.body?.string() ?: return@withContext null
                val coffee = JsonParser.parseString(s).asJsonObject.getAsJsonObject("coffee")
                    ?: return@withContext null
                // Tiers without an "id" are dropped. A missing "n" becomes 0 and missing strings
                // become empty. A missing "tiers" array gives an empty list.
                val tiers = coffee.getAsJsonArray("tiers")?.mapNotNull { el ->
                    val o = el.asJsonObject
                    val id = o.optStr("id") ?: return@mapNotNull null
                    CoffeeTier(id, o.get("n")?.asInt ?: 0, o.optStr("price_tr").orEmpty(), o.optStr("price_int").orEmpty(), o.optStr("url").orEmpty())
                } ?: emptyList()
                CoffeeConfig(
                    coffee.optStr("buyUrl").orEmpty(),
                    coffee.optStr("iban").orEmpty(),
                    tiers,
                )
            }
        } catch (_: Throwable) { null }
    }

    /**
     * Returns true only when loginDetailed reports no error code.
     */
    suspend fun login(username: String, password: String, register: Boolean): Boolean =
        loginDetailed(username, password, register) == null

    /** Logs in or registers. Returns the backend error code on failure and null on success. */
    suspend fun loginDetailed(username: String, password: String, register: Boolean): String? {
        // Clears any earlier error so the state shows only this attempt's outcome.
        _state.value = _state.value.copy(busy = true, error = null)
        val body = JsonObject().apply {
            // Only the username is trimmed; the password is sent exactly as typed.
            addProperty("username", username.trim())
            addProperty("password", password)
        }
        val outcome = withContext(Dispatchers.IO) {
            requestRaw(if (register) "/api/auth/register" else "/api/auth/login", body, false)
        }
        // Loading is cleared before the outcome is checked, so it resets on both success and
        // failure.
        _state.value = _state.value.copy(busy = false)
        // Any outcome other than Responded, or a reply without a "token" string, is treated as a
        // failure.
        val r = (outcome as? AccountResponse.Responded)?.json
        val token = r?.optStr("token")
        if (token == null) {
            val code = accountErrorCode(outcome)
            _state.value = _state.value.copy(error = code)
            return code
        }
        // The user is null when the reply has no "user" object, but the token is still persisted.
        val user = r.getAsJsonObject("user")?.let { userOf(it) }
        persistAuth(token, user)
        // Called only on success, after persistAuth has stored the token.
        refreshMe()
        return null
    }

    suspend fun createPairingCode(): String? = withContext(Dispatchers.IO) {
        // Sends an empty JSON body and returns null when post yields null or the reply has no
        // "code" string.
        post("/api/pair/create", JsonObject(), false)?.optStr("code")
    }

    /*
     * Handles the desktop player's account backend over JSON requests and mirrors the results into a
     * shared state flow and the local settings store. In pairing, claimPair claims a code, and
     * awaitPairing polls that code's status until it can store the returned token and call refreshMe.
     * refreshMe maps the server user through userOf, saves a snapshot only while a token is set, and
     * publishes the user to _state, which isPremium reads. Network work runs on Dispatchers.IO.
     */


    /**
     * Client for the account backend used by the desktop player: device pairing, code redemption,
     * refreshing the signed-in user and signing out.
     */
    /**
     * Polls the pair session until it is claimed, then persists the returned token and refreshes
     * the user. Returns true on success, false on a server error or when the timeout runs out.
     */
    suspend fun awaitPairing(code: String, timeoutMs: Long = 10 * 60_000L): Boolean {
        // With the default 600000 ms and a 2 s pause between polls, this allows at most about 300
        // status requests.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val r = withContext(Dispatchers.IO) {
                request(
                    "/api/pair/status?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8.name()),
                    null,
                    false,
                )
            }
            // A paired response without a token does not succeed here and falls through to the
            // error check, so polling continues.
            if (r != null && r.get("paired")?.asBoolean == true) {
                r.optStr("token")?.let {
                    persistAuth(it, null)
                    refreshMe()
                    return true
                }
            }
            // Only a response carrying an "error" key stops early; a null response is retried
            // after the pause.
            if (r != null && r.has("error")) return false
            delay(2_000)
        }
        return false
    }

    /** Claims a pairing code. Returns "ok", "premium_required", or "fail". */
    suspend fun claimPair(code: String): String = withContext(Dispatchers.IO) {
        val r = post("/api/pair/claim", JsonObject().apply { addProperty("code", code.trim()) })
        when {
            // The "ok" check comes first, so a response with both keys counts as "ok".
            r?.get("ok")?.asBoolean == true -> "ok"
            r?.optStr("error") == "premium_required" -> "premium_required"
            else -> "fail"
        }
    }

    /**
     * Missing id, name or email become empty strings, and a premium value that is an object or
     * array counts as false.
     */
    private fun userOf(o: JsonObject) = AccountUser(
        id = o.optStr("id") ?: "",
        name = o.optStr("name") ?: "",
        email = o.optStr("email") ?: "",
        username = o.optStr("username"),
        premium = o.get("premium")?.let { if (it.isJsonPrimitive) it.asBoolean else false } ?: false,
    )

    /** Refreshes the cached user (premium flag) from the server. */
    suspend fun refreshMe() {
        // If there is no response or no "user" object, the method returns and leaves the state
        // unchanged.
        val user = withContext(Dispatchers.IO) { get("/api/me")?.getAsJsonObject("user") } ?: return
        val u = userOf(user)
        token?.let { db.setSetting(KEY_USER, gson.toJson(u)) }  // update local snapshot
        // copy keeps every other field of the current state and replaces only the user.
        _state.value = _state.value.copy(user = u)
    }

    /** Whether the signed-in account is premium. */
    fun isPremium(): Boolean = _state.value.user?.premium ?: false

    /** Redeems a code for the signed-in account and refreshes the user on success. */
    suspend fun redeemCode(code: String): Boolean {
        val ok = withContext(Dispatchers.IO) {
            val r = postOk("/api/redeem", JsonObject().apply { addProperty("code", code.trim()) })
            r?.get("ok")?.asBoolean ?: false
        }
        if (ok) refreshMe()   // reload the user so the premium flag is current
        return ok
    }

    suspend fun signOut() {
        // The logout response is discarded, so local sign-out follows whatever the server returns.
        withContext(Dispatchers.IO) { post("/api/logout", JsonObject()) }
        signOutLocally()
    }


    /*
     * Wraps an account server's account, device and cloud-source endpoints, running every request on
     * Dispatchers.IO through the postOk and get helpers, where a null response counts as failure.
     * Parsed JSON replies are mapped into booleans, ids, DeviceInfo lists or CloudSource lists. The
     * in-memory _state, token and pollJob are mirrored by account settings in db, and signOutLocally
     * clears all of them together. Local sign-out only follows a confirmed server-side deletion.
     */




    // ── Account deletion (desktop) ──────────────────────────────
    // Calls /api/account/delete and then signs out locally.
    suspend fun deleteAccount(): Boolean {
        val ok = withContext(Dispatchers.IO) {
            val r = postOk("/api/account/delete", JsonObject())
            r?.get("ok")?.asBoolean ?: false
        }
        // Only an explicit "ok": true clears local data; a failed request or a missing or false
        // "ok" keeps the token and settings.
        if (ok) signOutLocally()
        return ok
    }

    private fun signOutLocally() {
        token = null
        // The polling job is cancelled and dropped so it does not outlive the sign-out.
        pollJob?.cancel(); pollJob = null
        // The settings are overwritten with empty strings rather than removed.
        db.setSetting("account_token", "")
        db.setSetting("account_user", "")
        db.setSetting("account_device_id", "")
        _state.value = AccountState()
    }

    // ── Device management (desktop) ─────────────────────────────
    suspend fun registerThisDevice(name: String): String? = withContext(Dispatchers.IO) {
        val body = JsonObject().apply {
            addProperty("name", name)
            addProperty("kind", "desktop")
            // A known device id is sent as "id" so the server sees the existing id; on first
            // registration no id field is sent.
            _state.value.deviceId?.let { addProperty("id", it) }
        }
        val r = postOk("/api/devices/register", body) ?: return@withContext null
        val id = r.optStr("device_id")
        // A reply without device_id leaves the stored setting and state unchanged, and the call
        // returns null.
        if (id != null) {
            db.setSetting("account_device_id", id)
            _state.value = _state.value.copy(deviceId = id)
        }
        id
    }

    suspend fun devices(): List<DeviceInfo> = withContext(Dispatchers.IO) {
        val r = get("/api/devices") ?: return@withContext emptyList()
        // Missing fields become "", 0 or false instead of dropping the entry; a missing "devices"
        // array gives an empty list, the same as a failed request.
        r.getAsJsonArray("devices")?.map {
            it.asJsonObject.let { o ->
                DeviceInfo(
                    id = o.optStr("id") ?: "",
                    name = o.optStr("name") ?: "",
                    kind = o.optStr("kind") ?: "",
                    lastSeen = o.get("last_seen")?.asLong ?: 0,
                    online = o.get("online")?.asBoolean ?: false,
                )
            }
        } ?: emptyList()
    }

    suspend fun removeDevice(id: String): Boolean = withContext(Dispatchers.IO) {
        val body = JsonObject().apply { addProperty("id", id) }
        val r = postOk("/api/devices/remove", body)
        r?.get("ok")?.asBoolean ?: false
    }

    // ── Cloud sources ───────────────────────────────────────────
    suspend fun cloudSources(): List<CloudSource>? = withContext(Dispatchers.IO) {
        // Both a failed request and a reply without "sources" give null, so only an empty list
        // means the server reported no sources.
        val r = get("/api/sources") ?: return@withContext null
        r.getAsJsonArray("sources")?.map {
            it.asJsonObject.let { o ->
                CloudSource(
                    id = o.optStr("id") ?: "",
                    type = o.optStr("type") ?: "",
                    name = o.optStr("name") ?: "",
                    url = o.optStr("url") ?: "",
                    username = o.optStr("username"),
                    password = o.optStr("password"),
                )
            }
        }
    }

    suspend fun pushSource(type: String, name: String, url: String, username: String?, password: String?, id: String? = null): Boolean = withContext(Dispatchers.IO) {
        val body = JsonObject().apply {
            addProperty("type", type)
            addProperty("name", name)
            addProperty("url", url)
            if (username != null) addProperty("username", username)
            if (password != null) addProperty("password", password)
            if (id != null) addProperty("id", id)
        }
        // Any non-null reply counts as success; unlike removeDevice, the reply's "ok" field is not
        // checked.
        val r = postOk("/api/sources", body)
        r != null
    }

    suspend fun editSource(id: String, type: String, name: String, url: String, username: String?, password: String?): Boolean = withContext(Dispatchers.IO) {
        val body = JsonObject().apply {
            // The same endpoint as pushSource is used, but the id goes under "edit" instead of
            // "id".
            addProperty("edit", id)
            addProperty("type", type)
            addProperty("name", name)
            addProperty("url", url)
            if (username != null) addProperty("username", username)
            if (password != null) addProperty("password", password)
        }
        val r = postOk("/api/sources", body)
        r != null
    }


    /*
     * Connects one desktop device to an account server so it can delete sources, send commands to
     * other devices of the account, and receive commands addressed to itself. startReceiver launches a
     * single polling coroutine, and stopReceiver cancels it. That coroutine first gets a device id,
     * then polls for commands, emits them to a buffered shared flow and acknowledges them. The shared
     * account state supplies the device id and the premium flag, and the token decides whether polling
     * keeps going.
     */




    // Asks the server to delete the source with the given id; true only if it answers "ok": true.
    suspend fun deleteSource(id: String): Boolean = withContext(Dispatchers.IO) {
        postOk("/api/sources", JsonObject().apply { addProperty("delete", id) })?.get("ok")?.asBoolean ?: false
    }

    /**
     * Start receiving remote commands. Registers this device first if it has no
     * device id yet, then polls, emitting each command to [incoming] and acking
     * it. Non-premium accounts only recheck every 30 seconds; polling stops once
     * the token is gone. Does nothing while a receiver is already running.
     */
    fun startReceiver(scope: CoroutineScope) {
        if (pollJob?.isActive == true) return
        pollJob = scope.launch(Dispatchers.IO) {
            var deviceId = _state.value.deviceId
            // Registration is retried every 3 seconds until an id comes back, the token disappears
            // or the job is cancelled.
            while (isActive && deviceId == null) {
                if (token == null) return@launch
                deviceId = registerThisDevice(defaultDeviceName())
                if (deviceId == null) delay(3000)
            }
            // Reached with a null id only when cancellation ended the loop above.
            val id = deviceId ?: return@launch
            var backoff = 1500L
            while (isActive && token != null) {
                if (_state.value.user?.premium != true) { delay(30_000); continue }
                // Prefers the id currently held in state and falls back to the one just
                // registered.
                val pollId = _state.value.deviceId ?: id
                val outcome = requestRaw("/api/remote/poll?device_id=$pollId", null, true)
                val resp = outcome as? AccountResponse.Responded
                // Null when the request did not respond or the reply has no "commands" array. An
                // empty list means the server answered but had nothing.
                val cmds = resp?.json?.getAsJsonArray("commands")?.map { el ->
                    val o = el.asJsonObject
                    RemoteCommand(
                        optStr(o, "id") ?: "",
                        optStr(o, "command") ?: "",
                        optStr(o, "payload"),
                    )
                }
                if (cmds == null) {
                    // 403 → slow recheck, anything else → retry sooner
                    delay(if (resp?.code == 403) 30_000L else 5000L)
                    continue
                }
                if (cmds.isNotEmpty()) {
                    cmds.forEach { _incoming.tryEmit(it) }
                    // All ids go in one acknowledgement, such as {"ids":["a","b"]}. The loop then
                    // polls again at once, with no delay.
                    post("/api/remote/ack", JsonObject().apply { add("ids", gson.toJsonTree(cmds.map { it.id })) })
                    backoff = 1500L
                    continue
                }
                delay(backoff)
                // Idle polls wait 1500, 2000, 2500, 3000, 3000… ms, and any delivered commands
                // reset this to 1500.
                backoff = (backoff + 500).coerceAtMost(3000L)
            }
        }
    }

    fun stopReceiver() {
        // Clearing the field lets a later startReceiver launch a fresh job.
        pollJob?.cancel(); pollJob = null
    }

    /** Send a remote command to another device of this account. */
    suspend fun sendRemote(deviceId: String, command: String, payload: String? = null): Boolean =
        withContext(Dispatchers.IO) {
            // Succeeds whenever postOk returns non-null, while deleteSource also requires "ok" to
            // be true.
            postOk("/api/remote/send", JsonObject().apply {
                addProperty("device_id", deviceId)
                addProperty("command", command)
                if (payload != null) addProperty("payload", payload)
            }) != null
        }

    /*
     * Syncs cloud profiles and watch history with the account server, running each call on the IO
     * dispatcher and converting between JSON and CloudProfile or CloudHistoryEntry. Reads go through
     * get, which yields a JsonObject or null. Writes build a body with pushProfilesBody or
     * pushHistoryBody and return post's Boolean unchanged. Parsing is lenient: missing or JSON-null
     * fields fall back to empty strings, zero or false, and only entries lacking their identifying
     * field are dropped.
     */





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
                    ?.let { runCatching { gson.fromJson(it, Map::class.java) }.getOrNull() as? Map<String, Any?> },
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
        // The account-level sender builds the body (upserts and deleted ids) and posts it.
        pushProfilesRequest(upserts, this@DesktopAccountClient, deletes)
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
                // Server keys match the field names: pos, dur, at, logo and epId.
                CloudHistoryEntry(
                    url = url,
                    title = o.stringField("title") ?: "",
                    logo = o.stringField("logo") ?: "",
                    kind = o.stringField("kind") ?: "",
                    pos = o.get("pos")?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0,
                    dur = o.get("dur")?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0,
                    at = o.get("at")?.takeUnless { it.isJsonNull }?.asLong ?: 0L,
                    contentId = o.stringField("contentId"),
                    audioTrackKey = o.stringField("audioTrackKey"),
                    subtitleTrackKey = o.stringField("subtitleTrackKey"),
                    seriesId = o.stringField("seriesId"),
                    epId = o.stringField("epId"),
                    removed = o.get("removed")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
                )
            }
        }

    /** Push history entries. */
    suspend fun pushHistory(entries: List<CloudHistoryEntry>, profileId: String = ""): Boolean =
        withContext(Dispatchers.IO) {
            // The profile scopes the push to one profile's history; the top-level sender builds
            // the body and posts it.
            this.pushHistory(this@DesktopAccountClient, entries, profileId)
        }

    /*
     * Wraps the cloud account server's favorites and watch-history endpoints, turning JSON replies
     * into Kotlin values and Kotlin values into JSON request bodies. Each public call switches to
     * Dispatchers.IO, builds a path under the trimmed base URL and hands it to the get or postOk
     * helpers, which yield a parsed JSON object or null. Write calls reduce the reply to its "ok"
     * flag, so a null reply or a missing flag reads as false. One HttpClient and one Gson instance are
     * reused by every call.
     */


    /**
     * Desktop-side client for the cloud account server.
     * Network calls run on `Dispatchers.IO`.
     */

    /**
     * Stripping whitespace and trailing slashes lets paths that start with "/" be appended
     * directly, so a base ending in "/" does not produce "//api/favorites".
     */
    private val base = baseUrl.trim().trimEnd('/')
    private val baseUrl: String get() = DesktopSecrets.ACCOUNT_API_BASE_URL

    /** True when this client was given a non-blank server base URL. */
    val isConfigured: Boolean get() = base.isNotBlank()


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


    /*
     * Reads, uploads and deletes the account's watched-episode records on the server, always on the IO
     * dispatcher. Reading turns the "watched" array from a profile-scoped GET into entries. Pushing
     * writes the same six fields back with the profile, and deleting sends only a key and profile to
     * the same path. Both writes return true only when the reply's "ok" is true.
     */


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

    /*
     * Reads and writes the account's cloud channel lists for a profile against the configured CLI
     * server. cloudLists fetches a JSON "lists" array and maps each object into CloudList and
     * CloudListItem values, dropping entries it cannot identify and defaulting absent fields.
     * pushLists serializes the same fields back, with the ids to delete, in an authenticated POST.
     * Both run their work on Dispatchers.IO.
     */




    /**
     * Strips surrounding whitespace and every trailing slash, so " host// " becomes "host" and
     * paths can be appended with a leading slash.
     */
    private fun base(): String = Branding.cliServerUrl().trim().trimEnd('/')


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
     * Returns true when the server answers 2xx with its ok flag true.
     */
    suspend fun pushLists(
        lists: List<CloudList>,
        deletes: List<String> = emptyList(),
        profile: String = "",
    ): Boolean = withContext(Dispatchers.IO) {
        // 1. Copy the caller's lists, re-stamping removed tombstones with the current time.
        val stamped = lists.map {
            if (it.removed) it.copy(at = System.currentTimeMillis()) else it
        }

        // 2. Payload: one JSON object per list; "removed" is only sent for tombstones.
        val payload = stamped.map { l ->
            JsonObject().apply {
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
        }

        // 3. POST with the ids to delete and the profile, through the client's own HTTP
        // stack; a 2xx reply whose ok flag is true counts as success.
        val body = JsonObject().apply {
            add("lists", gson.toJsonTree(payload))
            if (deletes.isNotEmpty()) add("delete", gson.toJsonTree(deletes))
            addProperty("profile", profile)
        }
        val r = requestRaw("/api/lists", body, true, base()) as? AccountResponse.Responded
        r?.takeIf { it.code in 200..299 }?.json?.get("ok")?.asBoolean ?: false
    }


    /*
     * Talks to the account server about subtitles and synced settings, with every call running on the
     * IO dispatcher. Each call goes through request or get and ends with an empty list, null or false
     * when no JSON comes back. Subtitle search builds a query string and maps the "subs" array to
     * OnlineSub values. A download decodes base64 content into a temporary .srt file. Settings are
     * pulled as one map and pushed one key at a time.
     */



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
            when (value) {
                // An explicit JsonNull keeps the "value" key in the body, and any type other than
                // Boolean or Number is sent as its toString() text.
                null -> add("value", com.google.gson.JsonNull.INSTANCE)
                is Boolean -> addProperty("value", value)
                is Number -> addProperty("value", value)
                else -> addProperty("value", value.toString())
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

    /*
     * Holds an HTTP client and two base addresses, each stripped of surrounding whitespace and every
     * trailing slash (" host/api// " becomes "host/api"); every constructor argument has a default, so
     * a bare call uses the DesktopSecrets values.
     */

    // Nested data types for account users, app releases, version manifests,
    // and cloud favourite and history entries.

    /**
     * Every field is optional, and an omitted mandatory flag reads as false.
     */
    data class AppRelease(
        val versionName: String? = null,
        val url: String? = null,
        val storeUrl: String? = null,
        val mandatory: Boolean = false
    )

    /**
     * Releases are keyed by platform string, and the map is empty when none is given.
     */
    data class AppVersionManifest(
        val platforms: Map<String, AppRelease> = emptyMap()
    )

    /**
     * A favorite as the cloud stores it; [removed] marks a deleted entry.
     * Only k and kind are required; removed defaults to false and url to null.
     */
    data class CloudFavoriteEntry(
        val k: String,
        val kind: String,
        val title: String = "",
        val logo: String = "",
        val at: Long = 0L,
        val removed: Boolean = false,
        val url: String? = null,
    ) {
        /** A newly added favorite, as the favourite toggle names its fields. */
        constructor(id: String, provider: String, title: String, logoUrl: String, addedAt: Long, playUrl: String?) :
            this(id, provider, title, logoUrl, addedAt, false, playUrl)
    }

    /**
     * pos and dur are Doubles while at is a Long; only the id fields, track keys and removed have
     * defaults.
     */
    data class CloudHistoryEntry(
        val url: String,
        val title: String,
        val logo: String,
        val kind: String,
        val pos: Double,
        val dur: Double,
        val at: Long,
        val contentId: String? = null,
        val audioTrackKey: String? = null,
        val subtitleTrackKey: String? = null,
        val seriesId: String? = null,
        val epId: String? = null,
        val removed: Boolean = false,
    ) {
        /** An entry as the player names its fields when it pushes one play. */
        constructor(streamUrl: String, title: String, logo: String, contentType: String, positionSeconds: Double,
            durationSeconds: Double, endedAtEpochMs: Long, catalogId: String?) :
            this(streamUrl, title, logo, contentType, positionSeconds, durationSeconds, endedAtEpochMs, catalogId, null)
    }

    /**
     * username is nullable but has no default, so every caller must pass it, even as null.
     */
    data class AccountUser(
        val id: String,
        val name: String,
        val email: String,
        val username: String?,
        val premium: Boolean = false,
    )


    /*
     * Immutable value records for cloud account data, with no behaviour of their own. Sources carry
     * optional credentials, and list items, lists and profiles carry a position or settings. Lists,
     * profiles and watched entries share a Long at field and a removed flag, so a removed record can
     * still be kept and passed on. Only CloudWatchedEntry gives defaults, so it alone can be built
     * from just a key.
     */

    // Nested data classes that hold cloud source, list, list item, profile and watched-entry records.

    // ---------------- Sources ----------------
    data class CloudSource(
        val id: String,
        val type: String,
        val name: String,
        val url: String,
        val username: String?,
        val password: String?,
    )

    // ---------------- Lists ----------------
    data class CloudListItem(
        val url: String,
        val name: String,
        val logo: String,
        val epgId: String,
        val position: Int,
    )

    /**
     * Equality comes from the data class, so two lists match only when every field matches,
     * including each item in order.
     */
    data class CloudList(
        val id: String,
        val name: String,
        val position: Int,
        val items: List<CloudListItem>,
        val at: Long,
        val removed: Boolean,
    )

    // ---------------- Profiles ----------------
    data class CloudProfile(
        val id: String,
        val name: String,
        val avatar: String,
        val isKids: Boolean,
        val settings: Map<String, Any?>?,
        val at: Long,
        val removed: Boolean,
    )

    // ---------------- Watched (movie/episode entries) ----------------
    data class CloudWatchedEntry(
        val key: String,
        val title: String = "",
        val seriesId: String = "",
        val epId: String = "",
        val at: Long = 0L,
        val removed: Boolean = false,
    )


    /*
     * Groups plain value types inside an otherwise empty class, holding coffee purchase settings with
     * their tiers, device records, remote commands and online subtitle entries; being data classes,
     * they compare by field values.
     */

    data class CoffeeConfig(
        val buyUrl: String,
        val iban: String,
        val tiers: List<CoffeeTier>,
    )

    /**
     * A tier built without a url gets an empty string.
     */
    data class CoffeeTier(
        val id: String,
        val cups: Int,
        val priceTr: String,
        val priceInt: String,
        val url: String = "",
    )

    data class DeviceInfo(
        val id: String,
        val name: String,
        val kind: String,
        val lastSeen: Long,
        val online: Boolean,
    )

    /**
     * The payload is nullable, so a command may carry none.
     */
    data class RemoteCommand(val id: String, val command: String, val payload: String?)

    data class OnlineSub(
        val id: Long,
        val lang: String,
        val name: String,
        val fps: Double,
        val hi: Boolean,
        val downloads: Long,
        val trusted: Boolean,
    )

}

/**
 * Returns null for both an absent key and a JSON null, so callers pick the default with ?: or keep
 * null.
 */
private fun JsonObject.stringField(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString
