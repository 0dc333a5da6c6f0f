/*
 * Handles the desktop player's account backend over JSON requests and mirrors the results into a
 * shared state flow and the local settings store. In pairing, claimPair claims a code, and
 * awaitPairing polls that code's status until it can store the returned token and call refreshMe.
 * refreshMe maps the server user through userOf, saves a snapshot only while a token is set, and
 * publishes the user to _state, which isPremium reads. Network work runs on Dispatchers.IO.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

private const val KEY_USER = "account_user"

/**
 * Client for the account backend used by the desktop player: device pairing, code redemption,
 * refreshing the signed-in user and signing out.
 */
class DesktopAccountClient(
    private val db: DesktopDatabase,
    private val gson: Gson,
    private val _state: MutableStateFlow<AccountState>,
) {
    @Volatile private var token: String? = null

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

}
