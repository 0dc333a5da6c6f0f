/*
 * Wraps HTTP calls for desktop account features: loading a public coffee-support config, logging
 * in or registering, and asking for a pairing code. Blocking OkHttp calls run on Dispatchers.IO.
 * Login writes its loading flag and error code into a private state flow before and after the
 * request.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

class DesktopAccountClient(
    private val http: OkHttpClient,
) {

    private val _state = MutableStateFlow(AccountState())

    companion object

    /** Coffee config from the public promos.json (no login); null on any failure. */
    suspend fun coffeeConfig(): CoffeeConfig? = withContext(Dispatchers.IO) {
        try {
            http.newCall(Request.Builder().url("https://app-backend.example/promos.json").get().build()).execute().use { resp ->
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
        _state.value = _state.value.copy(loading = true, error = null)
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
        _state.value = _state.value.copy(loading = false)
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
}
