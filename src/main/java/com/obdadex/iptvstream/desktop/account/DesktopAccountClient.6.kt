/*
 * Connects one desktop device to an account server so it can delete sources, send commands to
 * other devices of the account, and receive commands addressed to itself. startReceiver launches a
 * single polling coroutine, and stopReceiver cancels it. That coroutine first gets a device id,
 * then polls for commands, emits them to a buffered shared flow and acknowledges them. The shared
 * account state supplies the device id and the premium flag, and the token decides whether polling
 * keeps going.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

class DesktopAccountClient {

    private val gson = Gson()

    private val _state = MutableStateFlow(AccountState())

    /** Remote commands received for this device. */
    private val _incoming = MutableSharedFlow<RemoteCommand>(extraBufferCapacity = 64)
    val incoming: SharedFlow<RemoteCommand> = _incoming

    /**
     * Volatile so that startReceiver and stopReceiver, called from different threads, see the
     * current job.
     */
    @Volatile
    private var pollJob: Job? = null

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
}
