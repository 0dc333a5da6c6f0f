/*
 * Keeps app state in a SQLite file under a per-user directory and hands out JDBC connections from
 * a pool of at most eight. Every query method borrows a connection through getConnection and
 * closes it with use, which puts the physical connection back in the pool instead of closing it.
 * The playlist lookups read the playlists table. M3U entries that embed Xtream credentials come
 * back as XTREAM sources, and when no playlist is active the first one found is marked active.
 * Settings are plain key/value rows, and the constructor loads the SQLite driver and sets up the
 * tables before any method runs.
 */
package com.obdadex.iptvstream.desktop.data.db

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.sql.Connection
import java.sql.DriverManager
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class DesktopDatabase(private val appDir: File = File(System.getProperty("user.home"), ".obdadex_iptv")) {
    /**
     * The directory is created on first access, which happens when the first physical connection
     * is opened.
     */
    private val dbFile by lazy {
        if (!appDir.exists()) appDir.mkdirs()
        File(appDir, "obdadex_desktop.db")
    }

    @Volatile var activeProfileId: String = ""

    private val connectionPool = ArrayBlockingQueue<Connection>(8)
    private val poolLock = Any()
    /**
     * Counts the physical connections created so far; it is read and changed only under poolLock
     * and never exceeds POOL_SIZE.
     */
    private var poolCreated = 0

    private val POOL_SIZE = 8
    /**
     * 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
     */
    private val cacheTtlMs = 30L * 24 * 60 * 60 * 1000L
    /**
     * 10 minutes = 600,000 ms.
     */
    private val cacheEvictIntervalMs = 10L * 60 * 1000L
    @Volatile private var lastCacheEvictAt = 0L
    /**
     * 64 MiB = 67,108,864 bytes; the catalog budget below is 96 MiB = 100,663,296 bytes.
     */
    private val tmdbCacheByteBudget = 64L * 1024 * 1024
    private val catalogCacheByteBudget = 96L * 1024 * 1024
    private val tmdbCacheMaxRowsFallback = 5000
    private val catalogCacheMaxRowsFallback = 300

    init {
        Class.forName("org.sqlite.JDBC")
        initTables()
    }

    private fun newPhysicalConnection(): Connection {
        val conn = DriverManager.getConnection("jdbc:sqlite:${dbFile.absolutePath}")
        // Makes SQLite wait up to 5000 ms for a lock held by another pooled connection on the same
        // file, instead of failing with SQLITE_BUSY at once.
        conn.createStatement().use { it.execute("PRAGMA busy_timeout = 5000") }
        return conn
    }

    // Hands out a pooled connection wrapped in a proxy whose close() returns it to the pool.
    fun getConnection(): Connection {
        // A non-blocking take; a connection found closed is skipped, and a new one is created in
        // its place if a slot is free.
        var pooled: Connection? = connectionPool.poll()
        if (pooled == null || pooled.isClosed) {
            synchronized(poolLock) {
                // The count is checked and raised under the lock, so concurrent callers cannot
                // together open more than POOL_SIZE connections.
                if (poolCreated < POOL_SIZE) {
                    poolCreated++
                    try {
                        pooled = newPhysicalConnection()
                    } catch (e: Exception) {
                        // Gives the slot back when opening fails, so a failed open does not use up
                        // one of the eight slots for good.
                        poolCreated--
                        throw e
                    }
                }
            }
            if (pooled == null) {
                // Waits up to 10 seconds for another caller to return a connection; if none comes
                // back, it returns a bare, unproxied connection whose close() really closes it.
                pooled = connectionPool.poll(10, TimeUnit.SECONDS) ?: return newPhysicalConnection()
            }
        }
        val conn: Connection = pooled!!
        val handler = InvocationHandler { _, method, args ->
            if (method.name == "close") {
                // offer fails only when the queue already holds its capacity of 8, and then the
                // connection is closed for real.
                if (!connectionPool.offer(conn)) conn.runCatching { close() }
                null
            }
            else {
                try {
                    method.invoke(conn, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    // Unwraps the reflection wrapper so callers see the original SQLException or
                    // runtime exception.
                    throw e.targetException
                }
            }
        }
        return Proxy.newProxyInstance(
            Connection::class.java.classLoader,
            arrayOf(Connection::class.java),
            handler
        ) as Connection
    }

    fun getActivePlaylistSource(): DesktopPlaylistSource? {
        getConnection().use { conn ->
            conn.createStatement().use { stmt ->
                stmt.executeQuery("SELECT type, url, username, password FROM playlists WHERE isActive = 1 LIMIT 1").use { rs ->
                    if (rs.next()) {
                        val src = DesktopPlaylistSource(
                            type = rs.getString("type") ?: "",
                            url = rs.getString("url") ?: "",
                            username = rs.getString("username") ?: "",
                            password = rs.getString("password") ?: ""
                        )
                        return upgradeGetPhpSource(src)
                    }
                }
            }
        }
        return null
    }

    private fun upgradeGetPhpSource(src: DesktopPlaylistSource): DesktopPlaylistSource {
        if (src.type != "M3U_URL") return src

        val parsed = UrlNormalizer.parseXtreamInput(src.url)
        // For example, an M3U_URL entry whose URL contains "/get.php" and yields a non-blank
        // username and password is returned as an XTREAM source built from the parsed server URL
        // and credentials; any other entry is returned unchanged.
        val looksLikeGetPhp = src.url.contains("/get.php", ignoreCase = true)
        val shouldUpgrade = looksLikeGetPhp && parsed.username.isNotBlank() && parsed.password.isNotBlank()
        if (!shouldUpgrade) return src

        return DesktopPlaylistSource(
            type = "XTREAM",
            url = parsed.serverUrl,
            username = parsed.username,
            password = parsed.password
        )
    }

    fun getOrActivatePlaylist(): Pair<String, String>? {
        getConnection().use { conn ->
            val active = conn.createStatement().use { stmt ->
                stmt.executeQuery("SELECT id, name FROM playlists WHERE isActive = 1 LIMIT 1").use { rs ->
                    if (rs.next()) rs.getString("id") to rs.getString("name") else null
                }
            }
            if (active != null) return active

            val inferred = conn.createStatement().use { stmt ->
                stmt.executeQuery("SELECT id, name FROM playlists LIMIT 1").use { rs ->
                    if (rs.next()) rs.getString("id") to rs.getString("name") else null
                }
            } ?: return null

            // Clears every flag before setting one, so at most one playlist is active afterwards.
            conn.createStatement().use { stmt -> stmt.executeUpdate("UPDATE playlists SET isActive = 0") }
            conn.prepareStatement("UPDATE playlists SET isActive = 1 WHERE id = ?").use { ps ->
                ps.setString(1, inferred.first)
                ps.executeUpdate()
            }
            return inferred
        }
    }

    fun getSetting(key: String): String? {
        getConnection().use { conn ->
            conn.prepareStatement("SELECT value FROM settings WHERE key = ?").use { ps ->
                ps.setString(1, key)
                ps.executeQuery().use { rs ->
                    return if (rs.next()) rs.getString("value") else null
                }
            }
        }
    }

    fun setSetting(key: String, value: String): Int {
        getConnection().use { conn ->
            conn.prepareStatement("INSERT OR REPLACE INTO settings(key, value) VALUES(?, ?)").use { ps ->
                ps.setString(1, key)
                ps.setString(2, value)
                return ps.executeUpdate()
            }
        }
    }

    private fun metadataIndexFile(): File? {
        val target = File(appDir, "metadata.db")
        // Any failure while checking the schema makes this return null instead of throwing.
        return runCatching {
            ensureMetadataSchema(target)
        }.map { target }.getOrNull()
    }

    private val schemaInitDone = AtomicBoolean(false)

    private val catalogGson = Gson()
    /**
     * The TypeToken keeps the generic element type, which erasure would otherwise lose, so Gson
     * can deserialize a list of maps.
     */
    private val catalogListType: Type = object : TypeToken<List<Map<String, Any?>>>() {}.type
    private val gson = Gson()

    private fun ensureMetadataSchema(file: File) {
        // Only the first caller that flips the flag runs the schema setup; later callers return at
        // once.
        if (!schemaInitDone.compareAndSet(false, true)) return
        // Resets the flag on failure so a later call can try again, then rethrows the error to the
        // caller.
        runCatching { initMetadataSchema(file) }.onFailure { schemaInitDone.set(false); throw it }
    }

}
