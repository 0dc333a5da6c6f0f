/*
 * AccountStandIn: a plain stand-in for the account/sign-in service the program talks to (sign-in,
 * devices, pairing, cloud sync, promos.json, version manifest, subtitles, assistant and presence),
 * for local runs and tests. It listens on loopback only and keeps everything in memory.
 *
 * Paths, bodies and replies follow the desktop client (account/DesktopAccountClient.kt and its
 * helpers). Every account it creates is a free account: the user reply says not premium, redeem
 * codes are refused, and the premium features (pair claim, remote poll, subtitles, assistant)
 * answer 403 {"error":"premium_required"}. Authenticated calls carry "Authorization: Bearer
 * <token>"; a missing or unknown token gets 401 {"error":"unauthorized"}.
 *
 * Point the program at it with -DaccountApiUrl=, -DappBackendUrl= and -DmediaSyncUrl= set to
 * [AccountStandIn.baseUrl]; it also serves /api/ai and /api/presence on the same port.
 */
package com.obdadex.iptvstream.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CountDownLatch
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class AccountStandIn(port: Int = 0) {

    private val http = LoopbackHttpServer(port, "account-stand-in", 4) { handle(it) }

    /** The bound port once started; the requested one before. */
    val port: Int get() = http.port

    val baseUrl: String get() = http.baseUrl

    fun start(): AccountStandIn {
        http.start()
        return this
    }

    fun stop() = http.stop()

    // ---------------------------------------------------------------- State

    private class Account(val id: String, val username: String, val salt: ByteArray, val hash: ByteArray) {
        val devices = LinkedHashMap<String, Device>()
        val sources = LinkedHashMap<String, JsonObject>()
        val profiles = LinkedHashMap<String, JsonObject>()
        val settings = JsonObject()
        /** profile id -> collection name -> entry key -> entry. */
        val synced = HashMap<String, HashMap<String, LinkedHashMap<String, JsonObject>>>()
        val commands = ArrayList<Command>()
    }

    private class Device(val id: String, var name: String, var kind: String, var lastSeen: Long)
    private class Session(val accountId: String, var deviceId: String? = null)
    private class Command(val id: String, val deviceId: String, val command: String, val payload: String?, val at: Long)
    private class PairCode(val code: String, val expiresAt: Long)

    /** A synced collection: its JSON array name and the field that identifies an entry. */
    private class Kind(val collection: String, val keyField: String)

    private val lock = Any()
    private val accounts = HashMap<String, Account>()
    private val accountIdByName = HashMap<String, String>()
    private val sessions = HashMap<String, Session>()
    private val pairCodes = HashMap<String, PairCode>()
    private val random = SecureRandom()
    private val gson = GsonBuilder().serializeNulls().create()

    // ---------------------------------------------------------------- HTTP plumbing

    private class Call(
        val method: String, val path: String, val query: Map<String, String>, val body: JsonObject, val token: String?,
        val userAgent: String = "",
    )
    private class Caller(val token: String, val session: Session, val account: Account)
    private class Reply(val status: Int, val body: JsonObject)
    private class BadRequest : Exception()

    private val open: Map<String, (Call) -> Reply> = mapOf(
        "GET /api/version" to { _ -> version() },
        "GET /promos.json" to { _ -> promos() },
        "POST /api/auth/register" to ::register,
        "POST /api/auth/login" to ::login,
        "POST /api/pair/create" to { _ -> pairCreate() },
        "GET /api/pair/status" to ::pairStatus,
    )

    private val guarded: Map<String, (Call, Caller) -> Reply> = mapOf(
        "GET /api/me" to { _, u -> Reply(200, JsonObject().apply { add("user", userJson(u.account)) }) },
        "POST /api/redeem" to { _, _ -> Reply(400, error("invalid_code")) },
        "POST /api/logout" to { _, u -> sessions.remove(u.token); u.session.deviceId?.let { u.account.devices.remove(it) }; ok() },
        "POST /api/account/delete" to { _, u -> deleteAccount(u.account) },
        "POST /api/pair/claim" to { _, _ -> premiumRequired() },
        "POST /api/devices/register" to ::registerDevice,
        "GET /api/devices" to { _, u -> devices(u.account) },
        "POST /api/devices/remove" to ::removeDevice,
        "GET /api/sources" to { _, u -> Reply(200, JsonObject().apply { add("sources", array(u.account.sources.values)) }) },
        "POST /api/sources" to ::postSource,
        "GET /api/profiles" to { _, u -> Reply(200, JsonObject().apply { add("profiles", array(u.account.profiles.values)) }) },
        "POST /api/profiles" to ::postProfiles,
        "GET /api/history" to { c, u -> pull(c, u, HISTORY) },
        "POST /api/history" to { c, u -> push(c, u, HISTORY) },
        "GET /api/favorites" to { c, u -> pull(c, u, FAVORITES) },
        "POST /api/favorites" to { c, u -> push(c, u, FAVORITES) },
        "GET /api/watched" to { c, u -> pull(c, u, WATCHED) },
        "POST /api/watched" to { c, u -> push(c, u, WATCHED) },
        "GET /api/lists" to { c, u -> pull(c, u, LISTS) },
        "POST /api/lists" to { c, u -> push(c, u, LISTS) },
        "GET /api/settings" to { _, u -> Reply(200, JsonObject().apply { add("settings", u.account.settings.deepCopy()) }) },
        "POST /api/settings" to ::postSettings,
        "POST /api/remote/send" to ::remoteSend,
        "GET /api/remote/poll" to { _, _ -> premiumRequired() },
        "POST /api/remote/ack" to ::remoteAck,
        "GET /api/subs" to { _, _ -> premiumRequired() },
        "POST /api/subs/download" to { _, _ -> premiumRequired() },
        "GET /api/subs/file" to { _, _ -> premiumRequired() },
        "POST /api/ai" to { _, _ -> premiumRequired() },
        "POST /api/presence" to ::presence,
    )

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val call = parse(ex)
            synchronized(lock) { route(call) }
        } catch (_: BadRequest) {
            Reply(400, error("bad_request"))
        } catch (e: Exception) {
            System.err.println("AccountStandIn: ${ex.requestMethod} ${ex.requestURI}: $e")
            Reply(500, error("server_error"))
        }
        val bytes = gson.toJson(reply.body).toByteArray(StandardCharsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun parse(ex: HttpExchange): Call {
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        val text = ex.requestBody.readBytes().toString(StandardCharsets.UTF_8)
        val body = if (text.isBlank()) JsonObject() else runCatching { JsonParser.parseString(text) }.getOrNull()
            ?.takeIf { it.isJsonObject }?.asJsonObject ?: throw BadRequest()
        val token = ex.requestHeaders.getFirst("Authorization")?.trim()
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.ifEmpty { null }
        return Call(ex.requestMethod.uppercase(), ex.requestURI.path.trimEnd('/'), query, body, token,
            ex.requestHeaders.getFirst("User-Agent").orEmpty())
    }

    private fun route(c: Call): Reply {
        val key = "${c.method} ${c.path}"
        open[key]?.let { return it(c) }
        val handler = guarded[key] ?: return if ((open.keys + guarded.keys).any { it.endsWith(" ${c.path}") })
            Reply(405, error("method_not_allowed")) else Reply(404, error("not_found"))
        val token = c.token ?: return Reply(401, error("unauthorized"))
        val session = sessions[token] ?: return Reply(401, error("unauthorized"))
        val account = accounts[session.accountId] ?: return Reply(401, error("unauthorized"))
        session.deviceId?.let { account.devices[it]?.lastSeen = now() }
        return handler(c, Caller(token, session, account))
    }

    // ---------------------------------------------------------------- Public endpoints

    private fun version() = Reply(200, JsonObject().apply {
        add("platforms", JsonObject().apply {
            add("desktop", JsonObject().apply {
                addProperty("versionName", "1.0.48")
                addProperty("mandatory", false)
            })
        })
    })

    /** Promo config as coffeeConfig() reads it: a coffee block with no tiers. */
    private fun promos() = Reply(200, JsonObject().apply {
        add("coffee", JsonObject().apply {
            addProperty("buyUrl", "")
            addProperty("iban", "")
            add("tiers", JsonArray())
        })
    })

    private fun register(c: Call): Reply {
        val username = c.body.str("username")?.trim().orEmpty()
        val password = c.body.str("password").orEmpty()
        if (!validUsername(username) || password.length < 6) return Reply(400, error("invalid_input"))
        if (accountIdByName.containsKey(username.lowercase())) return Reply(409, error("username_taken"))
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val account = Account(UUID.randomUUID().toString(), username, salt, hash(password, salt))
        accounts[account.id] = account
        accountIdByName[username.lowercase()] = account.id
        return signedIn(account, c.userAgent)
    }

    private fun login(c: Call): Reply {
        val username = c.body.str("username")?.trim().orEmpty()
        val password = c.body.str("password").orEmpty()
        if (username.isEmpty() || password.isEmpty()) return Reply(400, error("invalid_input"))
        val account = accountIdByName[username.lowercase()]?.let { accounts[it] }
        if (account == null || !MessageDigest.isEqual(hash(password, account.salt), account.hash)) {
            return Reply(401, error("invalid_credentials"))
        }
        return signedIn(account, c.userAgent)
    }

    /** Each sign-in is a device of the account, named after the client that signed in. */
    private fun signedIn(account: Account, userAgent: String): Reply {
        val token = newToken()
        val kind = if (userAgent.contains("DESKTOP", ignoreCase = true)) "desktop" else "other"
        val device = Device(UUID.randomUUID().toString(), userAgent.substringBefore('/').ifBlank { "Client" }, kind, now())
        account.devices[device.id] = device
        sessions[token] = Session(account.id, device.id)
        return Reply(200, JsonObject().apply {
            addProperty("token", token)
            add("user", userJson(account))
        })
    }

    private fun pairCreate(): Reply {
        pairCodes.values.removeIf { it.expiresAt < now() }
        var code: String
        do {
            code = (1..6).map { PAIR_ALPHABET[random.nextInt(PAIR_ALPHABET.length)] }.joinToString("")
        } while (pairCodes.containsKey(code))
        val pair = PairCode(code, now() + PAIR_TTL_MS)
        pairCodes[code] = pair
        return Reply(200, JsonObject().apply {
            addProperty("code", code)
            addProperty("expires_at", pair.expiresAt)
        })
    }

    /** Claims always answer premium_required, so a code stays unpaired until it expires. */
    private fun pairStatus(c: Call): Reply {
        val code = c.query["code"]?.trim()?.uppercase().orEmpty()
        val pair = pairCodes[code] ?: return Reply(404, error("not_found"))
        if (pair.expiresAt < now()) {
            pairCodes.remove(code)
            return Reply(410, error("expired"))
        }
        return Reply(200, JsonObject().apply { addProperty("paired", false) })
    }

    // ---------------------------------------------------------------- Account and devices

    private fun deleteAccount(account: Account): Reply {
        accounts.remove(account.id)
        accountIdByName.remove(account.username.lowercase())
        sessions.values.removeIf { it.accountId == account.id }
        return ok()
    }

    private fun registerDevice(c: Call, u: Caller): Reply {
        val name = c.body.str("name")?.trim()?.ifEmpty { null } ?: return Reply(400, error("invalid_input"))
        val kind = c.body.str("kind")?.trim().orEmpty()
        val known = (c.body.str("id") ?: u.session.deviceId)?.let { u.account.devices[it] }
        val device = known ?: Device(UUID.randomUUID().toString(), name, kind, now()).also { u.account.devices[it.id] = it }
        device.name = name
        device.kind = kind
        device.lastSeen = now()
        u.session.deviceId = device.id
        return Reply(200, JsonObject().apply {
            addProperty("ok", true)
            addProperty("device_id", device.id)
        })
    }

    private fun devices(account: Account) = Reply(200, JsonObject().apply {
        add("devices", JsonArray().apply {
            account.devices.values.forEach { d ->
                add(JsonObject().apply {
                    addProperty("id", d.id)
                    addProperty("name", d.name)
                    addProperty("kind", d.kind)
                    addProperty("last_seen", d.lastSeen)
                    addProperty("online", now() - d.lastSeen < ONLINE_WINDOW_MS)
                })
            }
        })
    })

    private fun removeDevice(c: Call, u: Caller): Reply {
        val id = c.body.str("id") ?: return Reply(400, error("invalid_input"))
        u.account.devices.remove(id) ?: return Reply(404, error("not_found"))
        // Removing a device signs it out.
        sessions.values.removeIf { it.accountId == u.account.id && it.deviceId == id }
        u.account.commands.removeIf { it.deviceId == id }
        return ok()
    }

    private fun presence(c: Call, u: Caller): Reply {
        c.body.str("device_id")?.let { u.account.devices[it]?.lastSeen = now() }
        return ok()
    }

    // ---------------------------------------------------------------- Sources, profiles, settings

    /** One path, three forms: {"delete": id}, {"edit": id, ...fields} and an upsert {...fields, "id"?}. */
    private fun postSource(c: Call, u: Caller): Reply {
        val sources = u.account.sources
        c.body.str("delete")?.let { id ->
            sources.remove(id) ?: return Reply(404, error("not_found"))
            return ok()
        }
        val editId = c.body.str("edit")
        if (editId != null && editId !in sources) return Reply(404, error("not_found"))
        val url = c.body.str("url")?.trim().orEmpty()
        if (url.isEmpty()) return Reply(400, error("invalid_input"))
        val id = editId ?: c.body.str("id")?.ifBlank { null } ?: UUID.randomUUID().toString()
        sources[id] = JsonObject().apply {
            addProperty("id", id)
            addProperty("type", c.body.str("type").orEmpty())
            addProperty("name", c.body.str("name").orEmpty())
            addProperty("url", url)
            c.body.str("username")?.let { addProperty("username", it) }
            c.body.str("password")?.let { addProperty("password", it) }
            addProperty("at", now())
        }
        return ok().also { it.body.addProperty("id", id) }
    }

    private fun postProfiles(c: Call, u: Caller): Reply {
        c.body.arr("profiles")?.forEach { upsert(u.account.profiles, it, "id") }
        c.body.arr("delete")?.forEach { el -> el.string()?.let { tombstone(u.account.profiles, it, "id") } }
        return ok()
    }

    /** Either {"key": k, "value": v} or {"settings": {k: v, ...}}; a null value removes the key. */
    private fun postSettings(c: Call, u: Caller): Reply {
        val patch = c.body.get("settings")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: c.body.str("key")?.let { k -> JsonObject().apply { add(k, c.body.get("value")) } }
            ?: return Reply(400, error("invalid_input"))
        patch.entrySet().forEach { (k, v) ->
            if (v == null || v.isJsonNull) u.account.settings.remove(k) else u.account.settings.add(k, v.deepCopy())
        }
        return ok()
    }

    // ---------------------------------------------------------------- Per-profile sync

    private fun store(u: Caller, profile: String, kind: Kind) =
        u.account.synced.getOrPut(profile) { HashMap() }.getOrPut(kind.collection) { LinkedHashMap() }

    /** GET ?profile= — every entry of the profile, tombstones ("removed": true) included. */
    private fun pull(c: Call, u: Caller, kind: Kind): Reply {
        val entries = store(u, c.query["profile"].orEmpty(), kind).values
        return Reply(200, JsonObject().apply { add(kind.collection, array(entries)) })
    }

    /**
     * POST {profile, <collection> or "entries": [...], "delete": key or [keys], "clear": true}.
     * Entries are upserted last-writer-wins on "at"; deletes and clear leave tombstones stamped now.
     */
    private fun push(c: Call, u: Caller, kind: Kind): Reply {
        val entries = store(u, c.body.str("profile") ?: c.query["profile"].orEmpty(), kind)
        (c.body.arr(kind.collection) ?: c.body.arr("entries"))?.forEach { upsert(entries, it, kind.keyField) }
        c.body.get("delete")?.let { d ->
            val keys = if (d.isJsonArray) d.asJsonArray.mapNotNull { it.string() } else listOfNotNull(d.string())
            keys.forEach { tombstone(entries, it, kind.keyField) }
        }
        if (c.body.get("clear")?.let { it.isJsonPrimitive && it.asBoolean } == true) {
            entries.keys.toList().forEach { tombstone(entries, it, kind.keyField) }
        }
        return ok()
    }

    private fun upsert(into: MutableMap<String, JsonObject>, element: JsonElement, keyField: String) {
        val incoming = element.takeIf { it.isJsonObject }?.asJsonObject?.deepCopy() ?: return
        val key = incoming.str(keyField)?.ifEmpty { null } ?: return
        if (incoming.at() == null) incoming.addProperty("at", now())
        if (!incoming.has("removed")) incoming.addProperty("removed", false)
        val current = into[key]
        if (current == null || (incoming.at() ?: 0L) >= (current.at() ?: 0L)) into[key] = incoming
    }

    private fun tombstone(into: MutableMap<String, JsonObject>, key: String, keyField: String) {
        into[key] = (into[key]?.deepCopy() ?: JsonObject().apply { addProperty(keyField, key) }).apply {
            addProperty("at", now())
            addProperty("removed", true)
        }
    }

    // ---------------------------------------------------------------- Remote commands

    private fun remoteSend(c: Call, u: Caller): Reply {
        val deviceId = c.body.str("device_id") ?: return Reply(400, error("invalid_input"))
        val command = c.body.str("command")?.ifBlank { null } ?: return Reply(400, error("invalid_input"))
        if (deviceId !in u.account.devices) return Reply(404, error("device_not_found"))
        val cmd = Command(UUID.randomUUID().toString(), deviceId, command, c.body.str("payload"), now())
        u.account.commands.add(cmd)
        return ok().also { it.body.addProperty("id", cmd.id) }
    }

    private fun remoteAck(c: Call, u: Caller): Reply {
        val ids = c.body.arr("ids")?.mapNotNull { it.string() }?.toSet() ?: return Reply(400, error("invalid_input"))
        u.account.commands.removeIf { it.id in ids }
        return ok()
    }

    // ---------------------------------------------------------------- Helpers

    private fun userJson(a: Account) = JsonObject().apply {
        addProperty("id", a.id)
        addProperty("name", a.username)
        addProperty("email", if (EMAIL.matches(a.username)) a.username else "")
        addProperty("username", a.username)
        addProperty("premium", false)
    }

    private fun validUsername(name: String) = USERNAME.matches(name) || (name.length <= 254 && EMAIL.matches(name))

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun newToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })

    private fun array(items: Collection<JsonObject>) = JsonArray().apply { items.forEach { add(it.deepCopy()) } }
    private fun ok() = Reply(200, JsonObject().apply { addProperty("ok", true) })
    private fun error(code: String) = JsonObject().apply { addProperty("error", code) }
    private fun premiumRequired() = Reply(403, error("premium_required"))
    private fun now() = System.currentTimeMillis()
    private fun decode(s: String) = URLDecoder.decode(s, StandardCharsets.UTF_8)

    private fun JsonElement.string(): String? = takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.str(key: String): String? = get(key)?.string()
    private fun JsonObject.arr(key: String): JsonArray? = get(key)?.takeIf { it.isJsonArray }?.asJsonArray
    private fun JsonObject.at(): Long? = get("at")?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asLong }.getOrNull() }

    private companion object {
        val HISTORY = Kind("history", "url")
        val FAVORITES = Kind("favorites", "k")
        val WATCHED = Kind("watched", "key")
        val LISTS = Kind("lists", "id")
        val USERNAME = Regex("[A-Za-z0-9_.-]{3,32}")
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        const val PAIR_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        const val PAIR_TTL_MS = 10 * 60_000L
        const val ONLINE_WINDOW_MS = 5 * 60_000L
    }
}

/** Starts the stand-in on -DaccountStandInPort (default 8787) or args[0], prints its base URL and blocks. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("accountStandInPort")?.toIntOrNull() ?: 8787
    val standIn = AccountStandIn(port).start()
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    println(standIn.baseUrl)
    CountDownLatch(1).await()
}
