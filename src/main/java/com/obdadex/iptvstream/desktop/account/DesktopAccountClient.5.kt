/*
 * Wraps an account server's account, device and cloud-source endpoints, running every request on
 * Dispatchers.IO through the postOk and get helpers, where a null response counts as failure.
 * Parsed JSON replies are mapped into booleans, ids, DeviceInfo lists or CloudSource lists. The
 * in-memory _state, token and pollJob are mirrored by account settings in db, and signOutLocally
 * clears all of them together. Local sign-out only follows a confirmed server-side deletion.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.JsonObject
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class DesktopAccountClient(private val db: DesktopDatabase) {

    /**
     * Starts as a default AccountState and is reset to one on sign-out; registerThisDevice reads
     * its deviceId.
     */
    private val _state = MutableStateFlow(AccountState())

    @Volatile
    private var token: String? = null

    @Volatile
    private var pollJob: Job? = null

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

}
