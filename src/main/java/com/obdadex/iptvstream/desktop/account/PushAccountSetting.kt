/*
 * Wraps one account setting in a single-key patch under "settings", posts it, and reports whether
 * the reply's ok flag is true.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.pushAccountSetting(client: DesktopAccountClient, value: Any?, key: String): Boolean {
    val patch = JsonObject()

    // A null value is sent as an explicit JSON null rather than being left out.
    if (value == null) {
        patch.add(key, JsonNull.INSTANCE)
    } else {
        // Booleans, numbers and strings map directly; anything else, such as a list, goes through
        // the client's Gson tree.
        when (value) {
            is Boolean -> patch.addProperty(key, value)
            is Number -> patch.addProperty(key, value)
            is String -> patch.addProperty(key, value)
            else -> patch.add(key, client.gson.toJsonTree(value))
        }
    }
    val body = JsonObject()
    body.add("settings", patch)
    val obj = client.postOk("/api/settings", body)

    // A null reply or a missing ok field counts as failure.
    return obj?.get("ok")?.asBoolean ?: false
}
