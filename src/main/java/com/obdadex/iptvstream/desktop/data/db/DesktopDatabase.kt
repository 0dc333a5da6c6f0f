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

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdadex.iptvstream.desktop.data.remote.DesktopM3uChannel
import com.obdadex.iptvstream.desktop.desktopGenreVariants
import com.obdadex.iptvstream.desktop.desktopMediaYear
import com.obdadex.iptvstream.desktop.desktopPresentationKey
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/*
 * Stores playlists, channels, EPG programmes and favorites in one SQLite file, and answers movie
 * and series title queries against a separate SQLite metadata index. The main file is reached
 * through a single JDBC connection that the constructor opens and whose schema it creates, so that
 * must finish before any other method is called. Each metadata method opens and closes its own
 * connection to the index file. Every write that replaces or switches a whole set of rows runs as
 * a transaction: it turns autoCommit off, commits, rolls back and rethrows on failure, and turns
 * autoCommit back on in finally. Only methods marked @Synchronized lock the instance, and they are
 * serialized only against each other.
 */


/**
 * Mirrors a playlists row without its timestamps; the nullable fields map to nullable columns, and
 * isActive is stored as 1 or 0.
 */
data class PlaylistRow(
    val id: String,
    val name: String,
    val type: String,
    val url: String?,
    val username: String?,
    val password: String?,
    val filePath: String?,
    val isActive: Boolean,
)

/**
 * Mirrors a channels row; group is kept in the column "group", which needs quoting in SQL because
 * GROUP is a keyword.
 */
data class ChannelRow(
    val id: String,
    val playlistId: String,
    val name: String,
    val logoUrl: String?,
    val group: String,
    val streamUrl: String,
    val epgId: String?,
)

/**
 * One guide entry; channelEpgId plus startTime is the table's primary key, and times are compared
 * as plain longs in whatever unit the caller passes as now, from and to.
 */
data class EpgProgrammeRow(
    val channelEpgId: String,
    val startTime: Long,
    val endTime: Long,
    val title: String,
    val description: String?,
)

/**
 * SQLite database (iptv_stream.db) holding playlists, channels, EPG programmes
 * and favorites; title lookups go to the separate metadata index file.
 */
class DesktopDatabase(private val appDir: File = File(System.getProperty("user.home"), ".obdadex_iptv")) {
    /**
     * The directory is created on first access, which happens when the first physical connection
     * is opened.
     */
    private val dbFile by lazy {
        if (!appDir.exists()) appDir.mkdirs()
        File(appDir, "obdadex_desktop.db")
    }

    /**
     * JDBC-backed (SQLite) local store for the desktop app.
     */

    // Profile whose favorites, custom lists and history are read and written.
    // Methods without a profile parameter act on the profile held in activeProfileId.
    // Marked volatile so that a profile switch made on one thread is seen by queries running on
    // another. watchedKeys, hasWatchedRow, setWatched and getHistory read it when they bind their
    // parameters, and history tombstones are scoped to it too.
    @Volatile private var activeProfileId: String = ""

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
    /**
     * Shared age limit for both cache tables, used by eviction and by the read-time check in
     * getTmdbCache, and the maximum age that getCatalogCache accepts, compared against now minus
     * fetched_at. Used by initTables to purge both fetch caches, so it must hold its value before
     * initTables runs.
     */
    private val cacheTtlMs = 30L * 24 * 60 * 60 * 1000L
    /**
     * 10 minutes = 600,000 ms.
     */
    private val cacheEvictIntervalMs = 10L * 60 * 1000L
    // Time of the last cache eviction; eviction runs at most once per cacheEvictIntervalMs.
    @Volatile private var lastCacheEvictAt = 0L
    /**
     * Maximum summed payload length kept in tmdb_cache after eviction; the row-count fallback
     * replaces it only when the windowed delete throws.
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
            // A closed connection gives its slot back, so a new one can be opened in its place.
            if (pooled != null) synchronized(poolLock) { poolCreated--; pooled = null }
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
    /**
     * The anonymous TypeToken keeps the generic List<Map<String, Any>> type, which erasure would
     * otherwise lose, so Gson can deserialize into it; it is built once and reused by
     * getCatalogRows.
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


    /*
     * Reads a local SQLite metadata index to attach verified ratings, plots, genres, years and artwork
     * to home items, and to list or search indexed titles by genre. Each public method resolves the
     * index file, opens its own JDBC connection and closes it through use, so no connection or cache
     * outlives a call. enrichHomeRatings batches title lookups, then matches the returned rows back to
     * items by year. metadataImageUrl turns stored image paths into full URLs, and the two genre
     * methods map rows into GenreIndexRow.
     */


    fun enrichHomeRatings(items: List<Map<String, Any?>>, indexOverride: File? = null): List<Map<String, Any?>> {
        // One home item together with the normalized titles it may be found under in the index.
        class Entry(
            val item: Map<String, Any?>,
            val key: String,
            val year: String?,
            val lookupKeys: List<String>,
        )

        // An explicit indexOverride wins over the resolved index file; with neither, the items
        // come back unchanged.
        val source = indexOverride ?: metadataIndexFile() ?: return items
        if (items.isEmpty()) return items
        // Each item is looked up under the title part (before '|') of both its presentation key
        // and the deduplication key of its raw name; distinct avoids querying the same title twice
        // when both normalize alike.
        val entries = items.map { item ->
            val rawTitle = item["name"]?.toString().orEmpty()
            val key = desktopPresentationKey(item)
            Entry(
                item = item,
                key = key,
                year = desktopMediaYear(item),
                lookupKeys = listOf(
                    key.substringBefore('|'),
                    UrlNormalizer.mediaDeduplicationKey(rawTitle).substringBefore('|')
                ).distinct()
            )
        }
        val allKeys = entries.flatMap { it.lookupKeys }.distinct()
        if (allKeys.isEmpty()) return items
        val rowsByTitle = HashMap<String, MutableList<Map<String, Any?>>>()
        DriverManager.getConnection("jdbc:sqlite:${source.absolutePath}").use { conn ->
            allKeys.chunked(400).forEach { chunk ->
                val placeholders = chunk.joinToString(",") { "?" }
                // Only rows with at least 100 votes and a rating in [1.0, 9.95) qualify, and
                // ordering by vote count descending leaves each title's list with its most-voted
                // row first.
                conn.prepareStatement(
                    """SELECT normalized_title, tmdb_rating, tmdb_vote_count, overview, genres, backdrop_path, poster_url, release_year FROM metadata
                    WHERE normalized_title IN ($placeholders) AND tmdb_vote_count >= 100 AND tmdb_rating >= 1.0 AND tmdb_rating < 9.95
                    ORDER BY tmdb_vote_count DESC""".trimIndent()
                ).use { stmt ->
                    chunk.forEachIndexed { i, k -> stmt.setString(i + 1, k) }
                    stmt.executeQuery().use { rs ->
                        while (rs.next()) {
                            val nt = rs.getString("normalized_title").orEmpty()
                            // Null fields are dropped here so that adding this map to an item
                            // never overwrites an existing value with null.
                            rowsByTitle.getOrPut(nt) { mutableListOf() }.add(
                                mapOf(
                                    "verified_rating" to rs.getDouble("tmdb_rating"),
                                    "verified_votes" to rs.getInt("tmdb_vote_count"),
                                    "verified_plot" to rs.getString("overview")?.takeIf { it.isNotBlank() },
                                    "verified_genres" to rs.getString("genres")?.takeIf { it.isNotBlank() },
                                    "verified_backdrop" to rs.getString("backdrop_path")?.let { metadataImageUrl(it) },
                                    "verified_poster" to rs.getString("poster_url")?.let { metadataImageUrl(it) },
                                    "verified_year" to rs.getString("release_year")?.takeIf { it.matches(Regex("\\d{4}")) }
                                ).filterValues { it != null } as Map<String, Any?>
                            )
                        }
                    }
                }
            }
        }
        // Items sharing a presentation key reuse the first match found for that key; a miss stored
        // as null is recomputed on the next lookup.
        val details = HashMap<String, Map<String, Any?>?>()
        return entries.map { entry ->
            entry.item + details.getOrPut(entry.key) {
                // Lookup keys are tried in order and the first one yielding a row wins. Among that
                // title's 20 most-voted rows an exact year match is preferred; otherwise the top
                // row is accepted only if all candidates share one year, so rows from 1999 and
                // 2005 give no match for a 2010 item, while rows all from 2005 match even an item
                // with no year.
                entry.lookupKeys.firstNotNullOfOrNull { lookupKey ->
                    val candidates = rowsByTitle[lookupKey].orEmpty().take(20)
                    candidates.firstOrNull { it["verified_year"] == entry.year }
                        ?: candidates.takeIf { rows -> rows.map { it["verified_year"] }.distinct().size == 1 }?.firstOrNull()
                }
            }.orEmpty()
        }
    }

    /**
     * Absolute http or https URLs (any case) pass through, root-relative paths get the TMDB w1280
     * base, and anything else yields null so the field is dropped.
     */
    private fun metadataImageUrl(raw: String): String? {
        val path = raw.trim()
        return when {
            path.startsWith("https://", true) || path.startsWith("http://", true) -> path
            path.startsWith("/") -> "https://image.tmdb.org/t/p/w1280$path"
            else -> null
        }
    }

    /** All normalized titles + genre strings from the metadata index (local scan). */
    fun genreIndexAll(): List<GenreIndexRow> {
        val source = metadataIndexFile() ?: return emptyList()
        return DriverManager.getConnection("jdbc:sqlite:${source.absolutePath}").use { conn ->
            conn.createStatement().executeQuery(
                "SELECT normalized_title, tmdb_id, media_type, release_year, genres FROM metadata WHERE genres IS NOT NULL AND genres != ''"
            ).use { rs ->
                buildList {
                    while (rs.next()) {
                        add(
                            GenreIndexRow(
                                rs.getString(1).orEmpty(),
                                rs.getInt(2).takeIf { it > 0 },
                                rs.getString(3)?.takeIf { it.isNotBlank() }?.let { it != "tv" },
                                rs.getString(4).orEmpty(),
                                rs.getString(5).orEmpty(),
                            )
                        )
                    }
                }
            }
        }
    }

    /** Index rows whose genres contain any variant of the given genre. */
    fun findGenreIndexRows(genre: String): List<GenreIndexRow> {
        val clean = genre.trim()
        if (clean.isBlank()) return emptyList()
        val source = metadataIndexFile() ?: return emptyList()
        // Each variant, plus the English alias, becomes a substring LIKE '%variant%' test, and a
        // row matching any of them is returned.
        val variants = desktopGenreVariants(clean) + listOf(genreEnglishAlias(clean))
        val clause = variants.joinToString(" OR ") { "genres LIKE ?" }
        return DriverManager.getConnection("jdbc:sqlite:${source.absolutePath}").use { conn ->
            conn.prepareStatement(
                "SELECT normalized_title, tmdb_id, media_type, release_year FROM metadata WHERE $clause"
            ).use { stmt ->
                variants.forEachIndexed { i, v -> stmt.setString(i + 1, "%$v%") }
                stmt.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(
                                GenreIndexRow(
                                    rs.getString(1).orEmpty(),
                                    rs.getInt(2).takeIf { it > 0 },
                                    rs.getString(3)?.takeIf { it.isNotBlank() }?.let { it != "tv" },
                                    rs.getString(4).orEmpty(),
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /*
     * Groups the plain record types that DesktopDatabase works with: saved playlists, indexed titles,
     * title-index hits and genre rows; it holds no state or methods.
     */


    /**
     * merged defaults to false, so records built without it count as unmerged.
     */
    data class DesktopPlaylistRecord(
        val id: String,
        val name: String,
        val type: String,
        val url: String,
        val username: String,
        val password: String,
        val isActive: Boolean,
        val merged: Boolean = false,
    )

    /**
     * tmdbId and isMovie default to null, so a title can be indexed before it is matched.
     */
    data class IndexedTitle(
        val normalizedTitle: String,
        val title: String,
        val year: String,
        val posterUrl: String,
        val popularity: Double,
        val tmdbId: Int? = null,
        val isMovie: Boolean? = null,
    )

    /**
     * Private to DesktopDatabase; keeps only a playlist's connection fields, without id, name or
     * flags.
     */
    private data class PlaylistCacheSource(
        val type: String,
        val url: String,
        val username: String,
        val password: String,
    )

    /**
     * Unlike IndexedTitle, tmdbId is non-null here, so every hit carries an id.
     */
    data class TitleIndexHit(
        val tmdbId: Int,
        val isMovie: Boolean?,
        val title: String,
        val originalTitle: String,
    )

    data class GenreIndexRow(
        val normalizedTitle: String,
        val tmdbId: Int?,
        val isMovie: Boolean?,
        val year: String,
        val genres: String = "",
    )





    /**
     * Every step is conditional or idempotent, so this can run on every start without duplicating
     * tables, columns or indexes. Column checks open their own statements, because running another
     * query on stmt would close an open result set.
     */
    private fun initTables() { getConnection().use { conn -> conn.createStatement().use { stmt ->
        stmt.execute("PRAGMA journal_mode = WAL")
        stmt.execute("PRAGMA synchronous = NORMAL")
        // A negative cache_size is read as KiB, so this asks for about 64,000 KiB of page cache.
        stmt.execute("PRAGMA cache_size = -64000")
        stmt.execute("PRAGMA temp_store = MEMORY")

        // Allows up to 268,435,456 bytes (256 MiB) of the file to be memory-mapped.
        stmt.execute("PRAGMA mmap_size = 268435456")

        stmt.execute("""
            CREATE TABLE IF NOT EXISTS playlists (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                type TEXT NOT NULL,
                url TEXT,
                username TEXT,
                password TEXT,
                epgUrl TEXT,
                isActive INTEGER NOT NULL,
                createdAt INTEGER NOT NULL,
                updatedAt INTEGER NOT NULL
            )
        """.trimIndent())

        try {
            // Unlike the other migrations, this one does not check table_info first. The first run
            // adds the column, and later runs throw an error that is swallowed.
            stmt.execute("ALTER TABLE playlists ADD COLUMN merged INTEGER NOT NULL DEFAULT 0")
        } catch (_: Throwable) {
            // The column already exists
        }

        // The composite key keeps one payload per playlist and kind.
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS desktop_catalog (
                playlistId TEXT NOT NULL,
                kind TEXT NOT NULL,
                payload TEXT NOT NULL,
                updatedAt INTEGER NOT NULL,
                PRIMARY KEY (playlistId, kind)
            )
        """.trimIndent())

        stmt.execute("""
            CREATE TABLE IF NOT EXISTS favorites (
                id TEXT PRIMARY KEY,
                playlistId TEXT NOT NULL,
                streamId TEXT NOT NULL,
                type TEXT NOT NULL,
                title TEXT NOT NULL,
                logo TEXT,
                streamUrl TEXT NOT NULL,
                at INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())
        val hasAt = conn.createStatement().use { s ->
            s.executeQuery("PRAGMA table_info(favorites)").use { rs ->
                generateSequence { if (rs.next()) rs.getString("name") else null }.any { it == "at" }
            }
        }
        // SQLite only accepts a NOT NULL added column when it has a default, so existing rows get
        // 0.
        if (!hasAt) stmt.execute("ALTER TABLE favorites ADD COLUMN at INTEGER NOT NULL DEFAULT 0")
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS watch_history (
                id TEXT PRIMARY KEY,
                playlistId TEXT NOT NULL,
                contentId TEXT NOT NULL,
                contentType TEXT NOT NULL,
                title TEXT NOT NULL,
                logo TEXT,
                streamUrl TEXT NOT NULL,
                timestamp INTEGER NOT NULL,
                positionMs INTEGER NOT NULL,
                durationMs INTEGER NOT NULL,
                audioTrack TEXT,
                subtitleTrack TEXT
            )
        """.trimIndent())
        // The key allows one tombstone per stream URL per profile.
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS history_tombstones (
                streamUrl TEXT NOT NULL,
                profile_id TEXT NOT NULL,
                deleted_at INTEGER NOT NULL,
                PRIMARY KEY (streamUrl, profile_id)
            )
        """.trimIndent())
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS watched_episodes (
                key TEXT NOT NULL,
                profile_id TEXT NOT NULL DEFAULT '',
                title TEXT NOT NULL DEFAULT '',
                series_id TEXT NOT NULL DEFAULT '',
                ep_id TEXT NOT NULL DEFAULT '',
                at INTEGER NOT NULL DEFAULT 0,
                removed INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (key, profile_id)
            )
        """.trimIndent())
        // Each track column is checked and added on its own, so a file with only one of them gains
        // just the other.
        listOf("audioTrack", "subtitleTrack").forEach { col ->
            val exists = conn.createStatement().use { s ->
                s.executeQuery("PRAGMA table_info(watch_history)").use { rs ->
                    generateSequence { if (rs.next()) rs.getString("name") else null }.any { it == col }
                }
            }
            if (!exists) stmt.execute("ALTER TABLE watch_history ADD COLUMN $col TEXT")
        }
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS settings (
                key TEXT PRIMARY KEY,
                value TEXT NOT NULL
            )
        """.trimIndent())
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS desktop_channels (
                id TEXT PRIMARY KEY,
                playlistId TEXT NOT NULL,
                name TEXT NOT NULL,
                groupName TEXT NOT NULL,
                streamUrl TEXT NOT NULL,
                epgId TEXT NOT NULL DEFAULT '',
                logo TEXT NOT NULL DEFAULT '',
                chno INTEGER NOT NULL DEFAULT 0,
                catchup TEXT NOT NULL DEFAULT ''
            )
        """.trimIndent())
        // Reads the column names once into a set, so the four checks below need no further
        // queries.
        val chCols = conn.createStatement().use { s ->
            s.executeQuery("PRAGMA table_info(desktop_channels)").use { rs ->
                generateSequence { if (rs.next()) rs.getString("name") else null }.toSet()
            }
        }
        // Each added column carries the same NOT NULL default as the CREATE statement, so old and
        // new files end up alike.
        if ("epgId"   !in chCols) stmt.execute("ALTER TABLE desktop_channels ADD COLUMN epgId TEXT NOT NULL DEFAULT ''")
        if ("logo"    !in chCols) stmt.execute("ALTER TABLE desktop_channels ADD COLUMN logo TEXT NOT NULL DEFAULT ''")
        if ("chno"    !in chCols) stmt.execute("ALTER TABLE desktop_channels ADD COLUMN chno INTEGER NOT NULL DEFAULT 0")
        if ("catchup" !in chCols) stmt.execute("ALTER TABLE desktop_channels ADD COLUMN catchup TEXT NOT NULL DEFAULT ''")
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS tmdb_cache (
                cache_key TEXT PRIMARY KEY,
                payload TEXT NOT NULL,
                fetched_at INTEGER NOT NULL
            )
        """.trimIndent())
        // Same shape as tmdb_cache, and both are purged by the same cutoff below.
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS catalog_cache (
                cache_key TEXT PRIMARY KEY,
                payload TEXT NOT NULL,
                fetched_at INTEGER NOT NULL
            )
        """.trimIndent())
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS rating_cache (
                rating_key TEXT PRIMARY KEY,
                rating REAL NOT NULL,
                vote_count INTEGER NOT NULL,
                year TEXT NOT NULL DEFAULT '',
                genres TEXT NOT NULL DEFAULT '',
                fetched_at INTEGER NOT NULL
            )
        """.trimIndent())
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS profiles (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                avatar TEXT NOT NULL DEFAULT '',
                isKids INTEGER NOT NULL DEFAULT 0,
                settings TEXT,
                at INTEGER NOT NULL DEFAULT 0,
                removed INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS channel_lists (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                position INTEGER NOT NULL DEFAULT 0,
                profile_id TEXT NOT NULL DEFAULT '',
                at INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())
        // The composite key lets a URL appear at most once in each list.
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS channel_list_items (
                list_id TEXT NOT NULL,
                url TEXT NOT NULL,
                name TEXT NOT NULL,
                logo TEXT NOT NULL DEFAULT '',
                epg_id TEXT NOT NULL DEFAULT '',
                position INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (list_id, url)
            )
        """.trimIndent())

        // This migration must come before the profile_id indexes, because creating an index on a
        // missing column fails.
        listOf("favorites", "watch_history").forEach { table ->
            val hasProfile = conn.createStatement().use { s ->
                s.executeQuery("PRAGMA table_info($table)").use { rs ->
                    generateSequence { if (rs.next()) rs.getString("name") else null }.any { it == "profile_id" }
                }
            }
            if (!hasProfile) stmt.execute("ALTER TABLE $table ADD COLUMN profile_id TEXT NOT NULL DEFAULT ''")
        }

        // All indexes are built after the column migrations so that every indexed column exists.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_favorites_streamUrl ON favorites(streamUrl)")
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_favorites_playlistId ON favorites(playlistId)")
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_watch_history_timestamp ON watch_history(timestamp DESC)")
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_watch_history_streamUrl ON watch_history(streamUrl)")
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_favorites_profile ON favorites(profile_id)")
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_watch_history_profile ON watch_history(profile_id)")
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_desktop_channels_playlistId ON desktop_channels(playlistId)")
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_desktop_channels_groupName ON desktop_channels(groupName)")
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_playlists_isActive ON playlists(isActive)")
        // The fetched_at indexes back the range deletes in the purge below.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_tmdb_cache_fetched ON tmdb_cache(fetched_at)")
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_catalog_cache_fetched ON catalog_cache(fetched_at)")

        // runCatching keeps a failed purge from stopping initTables, so ANALYZE and VACUUM still
        // run.
        runCatching {
            // For example, with the time at 1,000,000,000 and a lifetime of 86,400,000, rows
            // fetched before 913,600,000 are deleted.
            val cutoff = System.currentTimeMillis() - cacheTtlMs
            stmt.executeUpdate("DELETE FROM tmdb_cache WHERE fetched_at < $cutoff")
            stmt.executeUpdate("DELETE FROM catalog_cache WHERE fetched_at < $cutoff")
        }

        // ANALYZE refreshes the statistics the query planner uses to choose indexes.
        stmt.execute("ANALYZE")
        // VACUUM rewrites the whole file to reclaim space, so its cost grows with the database
        // size.
        stmt.execute("VACUUM")
    } } }

    /**
     * Mirrors a rating_cache row without its key: rating REAL maps to Double, vote_count to Int
     * and fetched_at to Long.
     */
    @StabilityInferred(parameters = 1)
    data class CachedRating(
        val rating: Double,
        val voteCount: Int,
        val year: String,
        val genres: String,
        val fetchedAt: Long
    )

    /*
     * Stores playlists, their M3U channels and cached catalog payloads in a SQL database reached
     * through getConnection. Every method opens its own connection and closes it with use.
     * saveM3uPlaylist and insertCloudPlaylist write playlist rows inside manual transactions.
     * loadActiveM3uChannels reads back the channels of the playlist flagged active, reshaped into
     * string-keyed maps. Catalog data is kept as one Gson-serialized JSON array per playlist and kind:
     * putCatalogRows writes it, getCatalogRows reads it, clearCatalogRows deletes it, and the two
     * timestamp queries expose the catalog's cache time next to the playlist's own updatedAt.
     */




    /**
     * Makes a new M3U playlist the only active one. Every existing playlist is deactivated, the
     * new row is inserted with isActive = 1 and blank credentials, and all channels are batched
     * under the new id. A failure in any step rolls back all of them, so the previous active
     * playlist stays active.
     */
    fun saveM3uPlaylist(name: String, sourceUrl: String, channels: List<DesktopM3uChannel>) {
        getConnection().use { conn ->
            conn.autoCommit = false
            try {
                val playlistId = UUID.randomUUID().toString()
                val now = System.currentTimeMillis()

                // This must run before the insert, otherwise the new playlist's active flag would
                // be cleared as well.
                conn.createStatement().use { st ->
                    st.executeUpdate("UPDATE playlists SET isActive = 0")
                }

                conn.prepareStatement(
                    """
                    INSERT INTO playlists (id, name, type, url, username, password, isActive, createdAt, updatedAt)
                    VALUES (?, ?, 'M3U_URL', ?, '', '', 1, ?, ?)
                    """.trimIndent(),
                ).use { ps ->
                    ps.setString(1, playlistId)
                    ps.setString(2, name)
                    ps.setString(3, sourceUrl)
                    ps.setLong(4, now)
                    ps.setLong(5, now)
                    ps.executeUpdate()
                }

                // One prepared statement is reused for every channel, and each channel gets its
                // own random id. With an empty channel list the batch is empty and the playlist is
                // still committed with no channels.
                conn.prepareStatement(
                    "INSERT INTO desktop_channels(id, playlistId, name, groupName, streamUrl, epgId, logo, chno, catchup) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                ).use { ps ->
                    channels.forEach { ch ->
                        ps.setString(1, UUID.randomUUID().toString())
                        ps.setString(2, playlistId)
                        ps.setString(3, ch.name)
                        ps.setString(4, ch.group)
                        ps.setString(5, ch.streamUrl)
                        ps.setString(6, ch.epgId)
                        ps.setString(7, ch.logo)
                        ps.setInt(8, ch.chno)
                        ps.setString(9, ch.catchup)
                        ps.addBatch()
                    }
                    ps.executeBatch()
                }
                conn.commit()
            } catch (error: Exception) {
                // Rolling back also undoes the deactivation step; the original exception is then
                // rethrown to the caller.
                conn.rollback()
                throw error
            } finally {
                // Autocommit is restored on both paths before use closes the connection.
                conn.autoCommit = true
            }
        }
    }

    /**
     * Returns the active playlist's channels sorted by group, then name. Column names are mapped
     * to different keys, for example groupName becomes category_id and streamUrl becomes
     * direct_url.
     */
    fun loadActiveM3uChannels(): List<Map<String, Any>> {
        getConnection().use { conn ->
            conn.prepareStatement(
                """
                SELECT c.name, c.groupName, c.streamUrl, c.epgId, c.logo, c.chno, c.catchup FROM desktop_channels c
                JOIN playlists p ON p.id = c.playlistId WHERE p.isActive = 1 ORDER BY c.groupName, c.name
                """.trimIndent(),
            ).use { ps ->
                ps.executeQuery().use { rs ->
                    return buildList {
                        while (rs.next()) {
                            add(
                                mapOf(
                                    "name" to rs.getString(1),
                                    "category_id" to rs.getString(2),
                                    "direct_url" to rs.getString(3),
                                    "epg_channel_id" to rs.getString(4),
                                    "stream_icon" to rs.getString(5),
                                    "num" to rs.getInt(6),
                                    "catchup" to (rs.getString(7) ?: ""),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts a playlist with the caller's id and type. It becomes active only if the table was
     * empty: on an empty table the count is 0, so isActive is 1; every later insert gets 0. The
     * count and the insert share one transaction.
     */
    fun insertCloudPlaylist(
        id: String,
        name: String,
        type: String,
        url: String,
        username: String,
        password: String,
    ) {
        getConnection().use { conn ->
            conn.autoCommit = false
            try {
                val existing = conn.createStatement().use { st ->
                    st.executeQuery("SELECT COUNT(*) FROM playlists").use { rs -> rs.next() && rs.getInt(1) > 0 }
                }
                conn.prepareStatement(
                    """
                    INSERT INTO playlists (id, name, type, url, username, password, isActive, createdAt, updatedAt)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """.trimIndent(),
                ).use { ps ->
                    val now = System.currentTimeMillis()
                    ps.setString(1, id)
                    ps.setString(2, name)
                    ps.setString(3, type)
                    ps.setString(4, url)
                    ps.setString(5, username)
                    ps.setString(6, password)
                    // Only the very first playlist becomes active automatically.
                    ps.setInt(7, if (existing) 0 else 1)
                    ps.setLong(8, now)
                    ps.setLong(9, now)
                    ps.executeUpdate()
                }
                conn.commit()
            } catch (error: Exception) {
                conn.rollback()
                throw error
            } finally {
                conn.autoCommit = true
            }
        }
    }

    /**
     * Lists every playlist oldest first. NULL text columns become empty strings. isActive and
     * merged are true only when the stored value is exactly 1.
     */
    fun getAllPlaylists(): List<DesktopPlaylistRecord> {
        getConnection().use { conn ->
            conn.createStatement().use { st ->
                st.executeQuery("SELECT id, name, type, url, username, password, isActive, merged FROM playlists ORDER BY createdAt").use { rs ->
                    return buildList {
                        while (rs.next()) {
                            add(
                                DesktopPlaylistRecord(
                                    rs.getString(1),
                                    rs.getString(2) ?: "",
                                    rs.getString(3) ?: "",
                                    rs.getString(4) ?: "",
                                    rs.getString(5) ?: "",
                                    rs.getString(6) ?: "",
                                    rs.getInt(7) == 1,
                                    rs.getInt(8) == 1,
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Serializes the whole list into a single JSON payload for this playlist and kind, so an empty
     * list is stored as []. Returns the executeUpdate count.
     */
    fun putCatalogRows(playlistId: String, kind: String, items: List<Map<String, Any>>): Int {
        getConnection().use { conn ->
            conn.prepareStatement(
                "INSERT OR REPLACE INTO desktop_catalog (playlistId, kind, payload, updatedAt) VALUES (?, ?, ?, ?)",
            ).use { ps ->
                ps.setString(1, playlistId)
                ps.setString(2, kind)
                ps.setString(3, catalogGson.toJson(items))
                ps.setLong(4, System.currentTimeMillis())
                return ps.executeUpdate()
            }
        }
    }

    /**
     * Returns an empty list when no row matches, and reads only the first matching row. A payload
     * of JSON null also yields null here, which the elvis turns into an empty list. With Gson's
     * default handling, numbers inside the maps come back as Double, so a stored num of 3 reads
     * back as 3.0.
     */
    fun getCatalogRows(playlistId: String, kind: String): List<Map<String, Any>> {
        getConnection().use { conn ->
            conn.prepareStatement(
                "SELECT payload FROM desktop_catalog WHERE playlistId = ? AND kind = ?",
            ).use { ps ->
                ps.setString(1, playlistId)
                ps.setString(2, kind)
                ps.executeQuery().use { rs ->
                    if (!rs.next()) return emptyList()
                    // A payload that cannot be parsed is treated as an empty catalog.
                    return runCatching {
                        catalogGson.fromJson<List<Map<String, Any>>>(
                            rs.getString(1),
                            catalogListType,
                        )
                    }.getOrNull() ?: emptyList()
                }
            }
        }
    }

    /** Latest `updatedAt` of the playlist's cached catalog rows, or null when there is none. */
    fun catalogRowsUpdatedAt(playlistId: String): Long? {
        getConnection().use { conn ->
            conn.prepareStatement(
                "SELECT MAX(updatedAt) FROM desktop_catalog WHERE playlistId = ?",
            ).use { ps ->
                ps.setString(1, playlistId)
                ps.executeQuery().use { rs ->
                    if (!rs.next()) return null
                    // MAX over no matching rows still returns one row holding NULL; getLong turns
                    // that into 0, which is mapped to null here.
                    val value = rs.getLong(1)
                    return if (value > 0) value else null
                }
            }
        }
    }

    /**
     * Returns null when no playlist has this id or when its updatedAt is 0 or NULL. Both insert
     * methods set updatedAt equal to createdAt.
     */
    fun playlistUpdatedAt(playlistId: String): Long? {
        getConnection().use { conn ->
            conn.prepareStatement(
                "SELECT updatedAt FROM playlists WHERE id = ?",
            ).use { ps ->
                ps.setString(1, playlistId)
                ps.executeQuery().use { rs ->
                    if (!rs.next()) return null
                    val value = rs.getLong(1)
                    return if (value > 0) value else null
                }
            }
        }
    }

    /**
     * Deletes the cached rows of every kind for the playlist and returns how many were removed,
     * which is 0 when there were none.
     */
    fun clearCatalogRows(playlistId: String): Int {
        getConnection().use { conn ->
            conn.prepareStatement(
                "DELETE FROM desktop_catalog WHERE playlistId = ?",
            ).use { ps ->
                ps.setString(1, playlistId)
                return ps.executeUpdate()
            }
        }
    }


    /*
     * Wraps JDBC access to the playlists, desktop_channels and catalog_cache tables for the desktop
     * client. Every public method gets a connection from getConnection and closes it with use, so no
     * state is held between calls. replacePlaylistChannels writes channel rows, and loadM3uChannels
     * reads them back as maps keyed like Xtream stream entries. Writes that span several statements
     * turn autocommit off, then commit or roll back, and always restore autocommit in finally.
     * deletePlaylist reads the playlist's source fields before deleting it, so the catalog cache can
     * still be purged by URL.
     */


    
    /**
     * Carga los canales M3U del playlist en el mismo formato que Xtream.
     */
    fun loadM3uChannels(playlistId: String): List<Map<String, Any?>> =
        getConnection().use { conn ->
            conn.prepareStatement(
                "SELECT name, groupName, streamUrl, epgId, logo, chno, catchup FROM desktop_channels " +
                "WHERE playlistId = ? ORDER BY groupName, name"
            ).use { stmt ->
                stmt.setString(1, playlistId)
                // Rows arrive sorted by group and then by name, so callers receive channels
                // already grouped, with groupName exposed under the category_id key.
                stmt.executeQuery().use { rs ->
                    val list = mutableListOf<Map<String, Any?>>()
                    while (rs.next()) {
                        // Keys mirror the Xtream field names. getInt returns 0 for a NULL chno and
                        // a NULL catchup becomes an empty string, while the other columns may stay
                        // null.
                        list.add(mapOf(
                            "name" to rs.getString(1),
                            "category_id" to rs.getString(2),
                            "direct_url" to rs.getString(3),
                            "epg_channel_id" to rs.getString(4),
                            "stream_icon" to rs.getString(5),
                            "num" to rs.getInt(6),
                            "catchup" to (rs.getString(7) ?: "")
                        ))
                    }
                    list
                }
            }
        }

    /**
     * Marca si el playlist está fusionado.
     */
    fun setPlaylistMerged(id: String, merged: Boolean): Int {
        // The flag is stored as an integer: true writes 1 and false writes 0, and
        // mergedPlaylistIds matches only 1.
        val m = if (merged) 1 else 0
        return getConnection().use { conn ->
            conn.prepareStatement("UPDATE playlists SET merged = ? WHERE id = ?").use { stmt ->
                stmt.setInt(1, m)
                stmt.setString(2, id)
                // Returns the affected row count, so 0 means no playlist has that id.
                stmt.executeUpdate()
            }
        }
    }

    /**
     * Devuelve los ids de las playlists marcadas como fusionadas.
     */
    fun mergedPlaylistIds(): Set<String> =
        getConnection().use { conn ->
            conn.createStatement().use { stmt ->
                stmt.executeQuery("SELECT id FROM playlists WHERE merged = 1").use { rs ->
                    val set = mutableSetOf<String>()
                    // Collecting into a set drops any repeated id.
                    while (rs.next()) { set.add(rs.getString(1)) }
                    set
                }
            }
        }

    /**
     * Marca el playlist activo (desmarca el resto).
     * Transaccional: el reset y el set deben ser atómicos; si el SET falla
     * con autocommit no quedaría ninguna playlist activa.
     */
    fun setActivePlaylist(id: String) {
        // Every flag is cleared before the given id is set, so only that playlist ends up active.
        // If the id matches nothing, the commit still succeeds and leaves no playlist active.
        getConnection().use { conn ->
            conn.autoCommit = false
            try {
                conn.createStatement().use { stmt ->
                    stmt.executeUpdate("UPDATE playlists SET isActive = 0")
                }
                conn.prepareStatement("UPDATE playlists SET isActive = 1 WHERE id = ?").use {
                    it.setString(1, id)
                    it.executeUpdate()
                }
                conn.commit()
            } catch (e: Exception) {
                conn.rollback()
                // Rethrowing after the rollback lets the caller see the failure while the previous
                // active flags stay intact.
                throw e
            } finally {
                // Autocommit is restored before use closes the connection, whether the transaction
                // committed or not.
                conn.autoCommit = true
            }
        }
    }
    
    fun updatePlaylist(id: String, name: String, url: String, username: String, password: String): Int =
        getConnection().use { conn ->
            conn.prepareStatement("UPDATE playlists SET name = ?, url = ?, username = ?, password = ?, updatedAt = ? WHERE id = ?").use { stmt ->
                stmt.setString(1, name)
                stmt.setString(2, url)
                stmt.setString(3, username)
                stmt.setString(4, password)
                // updatedAt receives the current epoch milliseconds on every edit, and the return
                // value is the count of matched rows.
                stmt.setLong(5, System.currentTimeMillis())
                stmt.setString(6, id)
                stmt.executeUpdate()
            }
        }

    /**
     * Reemplaza los canales M3U de una playlist con los parseados.
     * Borra los anteriores y actualiza el timestamp de la playlist.
     */
    fun replacePlaylistChannels(id: String, channels: List<DesktopM3uChannel>) {
        // Cache clearing runs outside the transaction and any exception from it is discarded, so a
        // failure there never blocks the channel replacement.
        getConnection().use { conn ->
            // Liberar antes la caché de catálogo (best-effort).
            runCatching { clearCatalogRows(id) }
            // Transacción: el delete de canales y el insert deben ser atómicos,
            // de lo contrario un fallo a mitad deja la playlist sin canales.
            conn.autoCommit = false
            try {
                conn.prepareStatement("DELETE FROM desktop_channels WHERE playlistId = ?").use {
                    it.setString(1, id)
                    it.executeUpdate()
                }
                conn.prepareStatement("UPDATE playlists SET updatedAt = ? WHERE id = ?").use {
                    it.setLong(1, System.currentTimeMillis())
                    it.setString(2, id)
                    it.executeUpdate()
                }
                conn.prepareStatement(
                    "INSERT INTO desktop_channels(id, playlistId, name, groupName, streamUrl, epgId, logo, chno, catchup) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)"
                ).use { stmt ->
                    for (c in channels) {
                        // Each insert gets a fresh random UUID, so reimporting the same playlist
                        // never reuses old row ids.
                        stmt.setString(1, java.util.UUID.randomUUID().toString())
                        stmt.setString(2, id)
                        stmt.setString(3, c.name)
                        stmt.setString(4, c.group)
                        stmt.setString(5, c.streamUrl)
                        stmt.setString(6, c.epgId)
                        stmt.setString(7, c.logo)
                        stmt.setInt(8, c.chno)
                        stmt.setString(9, c.catchup)
                        stmt.addBatch()
                    }
                    // All rows go in one batch inside the transaction. An empty list deletes the
                    // old channels and inserts nothing.
                    stmt.executeBatch()
                }
                conn.commit()
            } catch (e: Exception) {
                conn.rollback()
                throw e
            } finally {
                conn.autoCommit = true
            }
        }
    }

    /**
     * Elimina una playlist y todos sus canales asociados.
     */
    fun deletePlaylist(id: String) {
        getConnection().use { conn ->
            // Evicción best-effort ANTES del DELETE principal.
            runCatching { clearCatalogRows(id) }
            // Datos de origen de la playlist, leídos mientras aún existe,
            // para re-evictar la caché por su URL.
            val src = conn.prepareStatement("SELECT type, url, username, password FROM playlists WHERE id = ?").use { stmt ->
                stmt.setString(1, id)
                // Null columns become empty strings. A missing playlist yields null, which later
                // skips the URL-based eviction.
                stmt.executeQuery().use { rs ->
                    if (rs.next()) PlaylistCacheSource(
                        rs.getString(1) ?: "", rs.getString(2) ?: "",
                        rs.getString(3) ?: "", rs.getString(4) ?: "",
                    ) else null
                }
            }
            // El re-evict ocurre DENTRO de la transacción, ANTES del DELETE
            // de la playlist: si el DELETE lanza, el rollback restaura playlist
            // Y la caché re-evictada.
            conn.autoCommit = false
            try {
                // Eviction errors are swallowed by runCatching, so they never abort the delete.
                runCatching { src?.let { evictPlaylistCatalogCache(conn, it) } }
                // Channels are deleted before their playlist so both vanish in the same commit.
                conn.prepareStatement("DELETE FROM desktop_channels WHERE playlistId = ?").use {
                    it.setString(1, id)
                    it.executeUpdate()
                }
                conn.prepareStatement("DELETE FROM playlists WHERE id = ?").use {
                    it.setString(1, id)
                    it.executeUpdate()
                }
                conn.commit()
            } catch (e: Exception) {
                conn.rollback()
                throw e
            } finally {
                conn.autoCommit = true
            }
        }
    }

    /** Evicción DENTRO de la transacción de deletePlaylist (ver su comentario). */
    private fun evictPlaylistCatalogCache(conn: Connection, src: PlaylistCacheSource) {
        // Bases posibles de cache_key: la del login parseado y la URL cruda, normalizadas.
        val p = UrlNormalizer.parseXtreamInput(src.url, src.username, src.password)
        // The LinkedHashSet drops the duplicate when the parsed and raw URLs normalize to the same
        // base. Blank bases are filtered out so that no pattern reduces to one matching every
        // player_api key.
        val bases = LinkedHashSet<String>().apply {
            add(UrlNormalizer.normalizeServerUrl(p.serverUrl))
            add(UrlNormalizer.normalizeServerUrl(src.url))
        }.filter { it.isNotBlank() }
        for (base in bases) {
            // For example, a base of x_y becomes the pattern %x\_y/player_api.php%, so the
            // underscore matches only itself rather than any single character.
            val like = "%" + escapeLike(base) + "/player_api.php%"
            conn.prepareStatement(
                "DELETE FROM catalog_cache WHERE cache_key LIKE ? ESCAPE '\\'"
            ).use { it.setString(1, like); it.executeUpdate() }
        }
    }

    /** Escapa los comodines de LIKE (\, % y _) con '\'. */
    private fun escapeLike(raw: String): String =
        raw.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    /**
     * LIMIT 1 returns a single id even if several rows carry isActive = 1, and null means none is
     * active.
     */
    fun getActivePlaylistId(): String? =
        getConnection().use { conn ->
            conn.createStatement().use { stmt ->
                stmt.executeQuery("SELECT id FROM playlists WHERE isActive = 1 LIMIT 1").use { rs ->
                    if (rs.next()) rs.getString(1) else null
                }
            }
        }
    
    // --- Favoritos ---

    fun getFavorites(): List<Map<String, Any?>> =
        favoritesRows(limitClause = "LIMIT 500")

    /**
     * Passing an empty clause removes the 500-row cap that getFavorites applies.
     */
    fun getFavoritesAll(): List<Map<String, Any?>> =
        favoritesRows(limitClause = "")

    /*
     * Stores per-profile favorites and custom channel lists in SQL tables through prepared statements,
     * with each method working inside connection.use so the connection is closed when its block
     * returns. Reads for the active profile filter by activeProfileId and turn rows into string-keyed
     * maps shaped like stream entries (name, stream_icon, direct_url). Local edits go through
     * toggleFavorite and removeFavorite. upsertRemoteFavorite and favoritesForSync take an explicit
     * profile id for exchanging favorites with another store. Changing activeProfileId switches which
     * rows every other call sees.
     */



    /**
     * limitClause is inserted after ORDER BY as raw SQL text, so passing "LIMIT 20" yields the 20
     * newest favorites. rowid DESC puts the most recently inserted row first. A null logo becomes
     * an empty string.
     */
    private fun favoritesRows(limitClause: String): List<Map<String, Any?>> =
        getConnection().use { c ->
            c.prepareStatement(
                """
            SELECT id, type, title, logo, streamUrl FROM favorites
            WHERE profile_id = ?
            ORDER BY rowid DESC
            $limitClause
        """.trimIndent()
            ).use { ps ->
                ps.setString(1, activeProfileId)
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(
                                mapOf(
                                    "id" to rs.getString("id"), "type" to rs.getString("type"),
                                    "name" to rs.getString("title"),
                                    "stream_icon" to (rs.getString("logo") ?: ""),
                                    "direct_url" to rs.getString("streamUrl")
                                )
                            )
                        }
                    }
                }
            }
        }


    fun isFavorite(streamUrl: String): Boolean =
        getConnection().use { c ->
            c.prepareStatement("SELECT 1 FROM favorites WHERE streamUrl = ? AND profile_id = ? LIMIT 1")
                .use { ps -> ps.setString(1, streamUrl); ps.setString(2, activeProfileId); ps.executeQuery().use { it.next() } }
        }

    /**
     * Returns true when the favorite was added and false when it was removed. Only the first
     * matching row is deleted, by its id, so if this profile stored the same URL twice, one copy
     * stays.
     */
    fun toggleFavorite(
        streamUrl: String,
        itemType: String,
        title: String,
        logo: String
    ): Boolean =
        getConnection().use { c ->
            val removed = c.prepareStatement("SELECT id FROM favorites WHERE streamUrl = ? AND profile_id = ? LIMIT 1").use { chk ->
                chk.setString(1, streamUrl); chk.setString(2, activeProfileId)
                chk.executeQuery().use { if (it.next()) {
                    val id = it.getString(1)
                    c.prepareStatement("DELETE FROM favorites WHERE id = ?").use { del -> del.setString(1, id); del.executeUpdate() }
                    true
                } else false }
            }
            if (removed) return@use false
            c.prepareStatement(
                """INSERT INTO favorites (id, playlistId, streamId, type, title, logo, streamUrl, at, profile_id)
VALUES (?, ?, '', ?, ?, ?, ?, ?, ?)"""
            ).use { ps ->
                ps.setString(1, UUID.randomUUID().toString())
                // A null active playlist is stored as an empty string. streamId is always written
                // empty, and at records the insert time in epoch milliseconds.
                ps.setString(2, getActivePlaylistId() ?: "")
                ps.setString(3, itemType)
                ps.setString(4, title)
                ps.setString(5, logo)
                ps.setString(6, streamUrl)
                ps.setLong(7, System.currentTimeMillis())
                ps.setString(8, activeProfileId)
                ps.executeUpdate()
            }
            true
        }


    /**
     * Returns 0 when the active profile has no favorite with this URL.
     */
    fun favoriteAt(streamUrl: String): Long =
        getConnection().use { c ->
            c.prepareStatement("SELECT at FROM favorites WHERE streamUrl = ? AND profile_id = ? LIMIT 1").use { ps ->
                ps.setString(1, streamUrl); ps.setString(2, activeProfileId)
                ps.executeQuery().use { if (it.next()) it.getLong(1) else 0L }
            }
        }


    fun removeFavorite(streamUrl: String) {
        // Unlike toggleFavorite, this deletes every matching row, duplicates included.
        getConnection().use { c -> c.prepareStatement("DELETE FROM favorites WHERE streamUrl = ? AND profile_id = ?").use { ps -> ps.setString(1, streamUrl); ps.setString(2, activeProfileId); ps.executeUpdate() } }
    }

    /**
     * Inserts only when the profile has no row for the URL. An existing row keeps its own title,
     * logo and at, and nothing is updated. The row is stored under profileId, not the active
     * profile, but playlistId still comes from activePlaylistId.
     */
    fun upsertRemoteFavorite(
        streamUrl: String,
        type: String,
        title: String,
        logo: String,
        at: Long,
        profileId: String
    ) {
        getConnection().use { c ->
            val exists = c.prepareStatement("SELECT 1 FROM favorites WHERE streamUrl = ? AND profile_id = ? LIMIT 1").use { ps ->
                ps.setString(1, streamUrl); ps.setString(2, profileId)
                ps.executeQuery().use { it.next() }
            }
            if (exists) return@use
            c.prepareStatement(
                """INSERT INTO favorites (id, playlistId, streamId, type, title, logo, streamUrl, at, profile_id)
VALUES (?, ?, '', ?, ?, ?, ?, ?, ?)"""
            ).use { ps ->
                ps.setString(1, UUID.randomUUID().toString())
                ps.setString(2, getActivePlaylistId() ?: "")
                ps.setString(3, type)
                ps.setString(4, title)
                ps.setString(5, logo)
                ps.setString(6, streamUrl)
                ps.setLong(7, at)
                ps.setString(8, profileId)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Null text columns become empty strings, and a null at reads as 0 through getLong.
     */
    fun favoritesForSync(profileId: String): List<Map<String, Any?>> =
        getConnection().use { c ->
            c.prepareStatement("SELECT streamUrl, type, title, logo, at FROM favorites WHERE profile_id = ?").use { ps ->
                ps.setString(1, profileId)
                ps.executeQuery().use { rs ->
                    buildList { while (rs.next()) add(mapOf("streamUrl" to (rs.getString(1) ?: ""), "type" to (rs.getString(2) ?: ""), "title" to (rs.getString(3) ?: ""), "logo" to (rs.getString(4) ?: ""), "at" to rs.getLong(5))) }
                }
            }
        }


    /**
     * Lists are sorted by position, with name breaking ties.
     */
    fun customLists(): List<Map<String, Any?>> =
        getConnection().use { c ->
            c.prepareStatement("SELECT id, name FROM channel_lists WHERE profile_id = ? ORDER BY position, name").use { ps ->
                ps.setString(1, activeProfileId)
                ps.executeQuery().use { rs ->
                    buildList { while (rs.next()) add(mapOf("id" to rs.getString(1), "name" to rs.getString(2))) }
                }
            }
        }


    /**
     * The subquery limits results to lists owned by the active profile, so a list id belonging to
     * another profile returns an empty list.
     */
    fun customListItems(listId: String): List<Map<String, Any?>> =
        getConnection().use { c ->
            c.prepareStatement(
                """SELECT i.url, i.name, i.logo, i.epg_id FROM channel_list_items i
            WHERE i.list_id = ? AND i.list_id IN (SELECT id FROM channel_lists WHERE profile_id = ?)
            ORDER BY i.position, i.name"""
            ).use { ps ->
                ps.setString(1, listId); ps.setString(2, activeProfileId)
                // num is a 1-based running count in result order, so the third item gets "3".
                // category_id tags each entry as "custom:" plus the list id, and stream_id is left
                // empty.
                ps.executeQuery().use { rs ->
                    buildList { var n = 0; while (rs.next()) add(mapOf(
                        "name" to (rs.getString(2) ?: ""), "direct_url" to (rs.getString(1) ?: ""),
                        "stream_icon" to (rs.getString(3) ?: ""), "epg_channel_id" to (rs.getString(4) ?: ""),
                        "stream_id" to "", "category_id" to "custom:$listId", "num" to (++n).toString()
                    )) }
                }
            }
        }


    /*
     * Stores custom channel lists and watch history in an SQL database, scoped to a profile id. Every
     * method opens its own connection through getConnection and closes it with use, so methods share
     * no connection state. Most methods read activeProfileId at call time. Custom lists are rows in
     * channel_lists, and their entries are rows in channel_list_items keyed by list_id. The sync
     * methods export these rows as maps, and the remote upsert writes them back. Watch history keeps
     * one row per stream URL per profile, which later plays update.
     */



    /**
     * Maps each list id of the active profile to the URLs of its items, read through a join on
     * channel_lists. A list with no items has no entry in the map. With no ORDER BY, URLs follow
     * whatever row order the database returns.
     */
    fun customListMembership(): Map<String, List<String>> =
        getConnection().use { connection ->
            connection.prepareStatement(
                "SELECT i.list_id, i.url FROM channel_list_items i " +
                    "JOIN channel_lists l ON l.id = i.list_id WHERE l.profile_id = ?"
            ).use { statement ->
                statement.setString(1, activeProfileId)
                statement.executeQuery().use { resultSet ->
                    buildMap<String, MutableList<String>> {
                        while (resultSet.next()) {
                            // The first row seen for a list id creates its list, and later rows
                            // for that id append to it.
                            getOrPut(resultSet.getString(1)) { mutableListOf() }
                                .add(resultSet.getString(2))
                        }
                    }
                }
            }
        }

    /** Creates (or renames) a custom channel list in the active profile. */
    fun upsertCustomList(id: String, name: String): String =
        getConnection().use { connection ->
            val listId = id.ifBlank { UUID.randomUUID().toString() }
            // A new row gets position MAX(position)+1 over the whole table, not only this
            // profile's lists; for example, positions 1 and 4 give 5, and an empty table gives
            // COALESCE 0 + 1 = 1. On an id conflict only the name changes, so the existing
            // position, profile_id and at are kept.
            connection.prepareStatement(
                """
                INSERT INTO channel_lists (id, name, position, profile_id, at)
                VALUES (?, ?, (SELECT COALESCE(MAX(position),0)+1 FROM channel_lists), ?, ?)
                ON CONFLICT(id) DO UPDATE SET name = excluded.name
                """.trimIndent()
            ).use { statement ->
                statement.setString(1, listId)
                statement.setString(2, name)
                statement.setString(3, activeProfileId)
                statement.setLong(4, System.currentTimeMillis())
                statement.executeUpdate()
            }
            // Returned so that a caller passing a blank id learns the UUID that was generated.
            listId
        }

    /** Every custom list of a profile, in sync format. */
    fun customListsForSync(profileId: String): List<Map<String, Any>> =
        getConnection().use { connection ->
            connection.prepareStatement(
                "SELECT id, name, position, at FROM channel_lists WHERE profile_id = ? ORDER BY position, name"
            ).use { statement ->
                statement.setString(1, profileId)
                // Rows are ordered by position and then by name, and a null name becomes "".
                statement.executeQuery().use { resultSet ->
                    buildList {
                        while (resultSet.next()) {
                            add(
                                mapOf(
                                    "id" to resultSet.getString(1),
                                    "name" to (resultSet.getString(2) ?: ""),
                                    "position" to resultSet.getInt(3),
                                    "at" to resultSet.getLong(4)
                                )
                            )
                        }
                    }
                }
            }
        }

    /** Items of a custom list, in sync format. */
    fun customListItemsForSync(listId: String): List<Map<String, Any?>> =
        getConnection().use { connection ->
            connection.prepareStatement(
                "SELECT url, name, logo, epg_id, position FROM channel_list_items " +
                    "WHERE list_id = ? ORDER BY position, name"
            ).use { statement ->
                statement.setString(1, listId)
                // Null name, logo and epg_id become "", so those three keys always hold strings;
                // url is passed through as read.
                statement.executeQuery().use { resultSet ->
                    buildList {
                        while (resultSet.next()) {
                            add(
                                mapOf(
                                    "url" to resultSet.getString(1),
                                    "name" to (resultSet.getString(2) ?: ""),
                                    "logo" to (resultSet.getString(3) ?: ""),
                                    "epgId" to (resultSet.getString(4) ?: ""),
                                    "position" to resultSet.getInt(5)
                                )
                            )
                        }
                    }
                }
            }
        }

    /** Inserts or updates a custom list received from sync. */
    fun upsertRemoteCustomList(id: String, name: String, position: Int, at: Long, profileId: String) {
        // Unlike upsertCustomList, a conflict here overwrites position, profile_id and at as well,
        // so the sender's values replace the local ones.
        getConnection().use { connection ->
            connection.prepareStatement(
                """
                INSERT INTO channel_lists (id, name, position, profile_id, at)
                VALUES (?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET name = excluded.name, position = excluded.position,
                    profile_id = excluded.profile_id, at = excluded.at
                """.trimIndent()
            ).use { statement ->
                statement.setString(1, id)
                statement.setString(2, name)
                statement.setInt(3, position)
                statement.setString(4, profileId)
                statement.setLong(5, at)
                statement.executeUpdate()
            }
        }
    }

    /**
     * Items are deleted before the list row, so no channel_list_items row is left pointing at the
     * removed id.
     */
    fun deleteCustomList(listId: String) {
        getConnection().use { connection ->
            connection.prepareStatement("DELETE FROM channel_list_items WHERE list_id = ?").use {
                it.setString(1, listId); it.executeUpdate()
            }
            connection.prepareStatement("DELETE FROM channel_lists WHERE id = ?").use {
                it.setString(1, listId); it.executeUpdate()
            }
        }
    }

    /** Overwrites a list's items in order (transactional). */
    fun setCustomListItems(listId: String, items: List<Map<String, Any?>>) {
        // Auto-commit is turned off, so the delete and the batch insert commit together or not at
        // all.
        getConnection().use { connection ->
            connection.autoCommit = false
            try {
                connection.prepareStatement("DELETE FROM channel_list_items WHERE list_id = ?").use {
                    it.setString(1, listId); it.executeUpdate()
                }
                connection.prepareStatement(
                    "INSERT OR REPLACE INTO channel_list_items (list_id, url, name, logo, epg_id, position) " +
                        "VALUES (?, ?, ?, ?, ?, ?)"
                ).use { statement ->
                    items.forEachIndexed { index, item ->
                        statement.setString(1, listId)
                        // A missing url or name goes through toString on null and is stored as the
                        // text "null", while a missing logo or epgId falls back to "".
                        statement.setString(2, item["url"].toString())
                        statement.setString(3, item["name"].toString())
                        statement.setString(4, item["logo"]?.toString() ?: "")
                        statement.setString(5, item["epgId"]?.toString() ?: "")
                        // Position comes from the index in the given list, not from any "position"
                        // key; for example, items [a, b, c] get positions 0, 1 and 2.
                        statement.setInt(6, index)
                        statement.addBatch()
                    }
                    // One batch sends every insert; with an empty list nothing is inserted, so the
                    // list ends up with no items.
                    statement.executeBatch()
                }
                connection.commit()
            } catch (error: Exception) {
                // Rollback undoes the delete too, so on failure the list keeps its previous items,
                // and the error is rethrown.
                connection.rollback()
                throw error
            } finally {
                // Restores auto-commit before use closes the connection, whether the transaction
                // committed or failed.
                connection.autoCommit = true
            }
        }
    }

    /**
     * Records that a stream was played in the active profile, keeping at most one row per
     * streamUrl by updating it in place. The steps run on one connection without an explicit
     * transaction.
     */
    fun recordHistory(type: String, title: String, logo: String, streamUrl: String, positionMs: Long, durationMs: Long, seriesId: String = "") {
        // The caller's series id (or content id) is stored as the entry's contentId.
        val contentId = seriesId
        getConnection().use { connection ->
            // Watching an item again clears its deletion tombstone.
            connection.prepareStatement("DELETE FROM history_tombstones WHERE streamUrl = ? AND profile_id = ?")
                .use { statement ->
                    statement.setString(1, streamUrl)
                    statement.setString(2, activeProfileId)
                    statement.executeUpdate()
                }

            // The result is true when a row was found and updated, and false when an insert is
            // needed.
            val updated = connection.prepareStatement(
                "SELECT id FROM watch_history WHERE streamUrl = ? AND profile_id = ? LIMIT 1"
            ).use { statement ->
                statement.setString(1, streamUrl)
                statement.setString(2, activeProfileId)
                statement.executeQuery().use { resultSet ->
                    if (resultSet.next()) {
                        val id = resultSet.getString(1)
                        // A blank contentId keeps the stored one, because NULLIF turns "" into
                        // NULL and COALESCE falls back. A type of "video" keeps the stored
                        // contentType, and any other type replaces it; for example, a stored
                        // "movie" stays "movie" on a "video" call and becomes "series" on a
                        // "series" call. Title and logo are never updated here.
                        connection.prepareStatement(
                            "UPDATE watch_history SET timestamp = ?, positionMs = ?, durationMs = ?, " +
                                "contentId = COALESCE(NULLIF(?, ''), contentId), " +
                                "contentType = CASE WHEN ? = 'video' THEN contentType ELSE ? END " +
                                "WHERE id = ?"
                        ).use { update ->
                            update.setLong(1, System.currentTimeMillis())
                            update.setLong(2, positionMs)
                            update.setLong(3, durationMs)
                            update.setString(4, contentId)
                            update.setString(5, type)
                            update.setString(6, type)
                            update.setString(7, id)
                            update.executeUpdate()
                        }
                        true
                    } else false
                }
            }

            // A first play inserts a new row with a fresh UUID, and the playlist id falls back to
            // "" when getActivePlaylistId returns null.
            if (!updated) {
                connection.prepareStatement(
                    """
                    INSERT INTO watch_history (id, playlistId, contentId, contentType, title, logo, streamUrl, timestamp, positionMs, durationMs, profile_id)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """.trimIndent()
                ).use { statement ->
                    statement.setString(1, UUID.randomUUID().toString())
                    statement.setString(2, getActivePlaylistId().orEmpty())
                    statement.setString(3, contentId)
                    statement.setString(4, type)
                    statement.setString(5, title)
                    statement.setString(6, logo)
                    statement.setString(7, streamUrl)
                    // The timestamp is the local clock in epoch milliseconds, the same source the
                    // update path uses.
                    statement.setLong(8, System.currentTimeMillis())
                    statement.setLong(9, positionMs)
                    statement.setLong(10, durationMs)
                    statement.setString(11, activeProfileId)
                    statement.executeUpdate()
                }
            }
        }
    }


    /*
     * Keeps per-profile watch history, remote deletion tombstones and watched-episode flags in a SQL
     * database reached through getConnection, and each method opens and closes its own connection.
     * Remote sync comes in through applyRemoteHistoryDelete, upsertRemoteHistory and
     * mergeRemoteWatched, which settle conflicts by comparing timestamps. Local calls bind the shared
     * activeProfileId instead. getHistory reads through historySelect and historyRow, so tombstoned
     * stream URLs stay hidden even when their rows are written again. Unwatching an episode never
     * deletes its row; it writes removed = 1 so that row's newer `at` can still win a merge.
     */



    /**
     * Returns 0 when no row matches the URL and profile, so a caller comparing it with a remote
     * timestamp sees a missing row as older than any positive value.
     */
    fun historyTimestamp(streamUrl: String, profileId: String): Long = getConnection().use { conn ->
        conn.prepareStatement("SELECT timestamp FROM watch_history WHERE streamUrl = ? AND profile_id = ?").use { stmt ->
            stmt.setString(1, streamUrl)
            stmt.setString(2, profileId)
            stmt.executeQuery().use { rs -> if (rs.next()) rs.getLong(1) else 0L }
        }
    }

    /** Records a remote history tombstone and removes the local row. */
    fun applyRemoteHistoryDelete(streamUrl: String, profileId: String, deletedAt: Long) = getConnection().use { conn ->
        conn.prepareStatement("INSERT OR REPLACE INTO history_tombstones (streamUrl, profile_id, deleted_at) VALUES(?, ?, ?)").use { stmt ->
            stmt.setString(1, streamUrl)
            stmt.setString(2, profileId)
            stmt.setLong(3, deletedAt)
            stmt.executeUpdate()
        }
        // Removes every row for the URL and profile, not just one. The tombstone written above
        // remains, so getHistory keeps hiding the URL even if upsertRemoteHistory inserts it
        // again.
        conn.prepareStatement("DELETE FROM watch_history WHERE streamUrl = ? AND profile_id = ?").use { stmt ->
            stmt.setString(1, streamUrl)
            stmt.setString(2, profileId)
            stmt.executeUpdate()
        }
    }

    /** Upsert remote over local when the remote entry is newer, keyed by stream URL and profile. */
    fun upsertRemoteHistory(
        title: String, logo: String, streamUrl: String, contentType: String,
        positionMs: Long, durationMs: Long, timestamp: Long, profileId: String,
        contentId: String = "",
    ): Unit = getConnection().use { conn ->
        // the tombstone lookup does not skip the write; historySelect hides tombstoned rows
        conn.prepareStatement("SELECT 1 FROM history_tombstones WHERE streamUrl = ? AND profile_id = ?").use { stmt ->
            stmt.setString(1, streamUrl)
            stmt.setString(2, profileId)
            stmt.executeQuery().use { rs -> if (rs.next()) return@use }
        }
        // Only the first matching row is read (LIMIT 1). If several rows share the URL and
        // profile, only that one is compared and updated.
        var existingId: String? = null
        var existingTs = 0L
        conn.prepareStatement("SELECT id, timestamp FROM watch_history WHERE streamUrl = ? AND profile_id = ? LIMIT 1").use { stmt ->
            stmt.setString(1, streamUrl)
            stmt.setString(2, profileId)
            stmt.executeQuery().use { rs ->
                if (rs.next()) {
                    existingId = rs.getString(1)
                    existingTs = rs.getLong(2)
                }
            }
        }
        when {
            // Equal timestamps count as not newer: local 5000 against remote 5000 keeps the local
            // position, and only remote 5001 reaches the next branch.
            existingId != null && existingTs >= timestamp ->
                // remote not newer: keep position, only fill content id/type on rows missing them or typed 'video'
                conn.prepareStatement("UPDATE watch_history SET\n                contentId = COALESCE(NULLIF(?, ''), contentId),\n                contentType = CASE WHEN ? = 'video' THEN contentType ELSE ? END\n                WHERE id = ? AND (contentId IS NULL OR contentId = '' OR contentType = 'video')"
                ).use { stmt ->
                    stmt.setString(1, contentId)
                    // contentType is bound twice: the CASE compares the first copy with 'video'
                    // and uses the second as the new value. A remote 'video' never replaces a
                    // local 'series', while a remote 'series' does replace a local 'video'.
                    stmt.setString(2, contentType)
                    stmt.setString(3, contentType)
                    stmt.setString(4, existingId!!)
                    stmt.executeUpdate()
                }
            existingId != null ->
                // remote newer: update timestamp and position; empty title/logo/contentId and a 'video' type
                // keep the local values
                conn.prepareStatement("UPDATE watch_history SET timestamp = ?, positionMs = ?, durationMs = ?,\n                title = COALESCE(NULLIF(?, ''), title), logo = COALESCE(NULLIF(?, ''), logo),\n                contentId = COALESCE(NULLIF(?, ''), contentId),\n                contentType = CASE WHEN ? = 'video' THEN contentType ELSE ? END\n                WHERE id = ?"
                ).use { stmt ->
                    stmt.setLong(1, timestamp)
                    // Position and duration always take the remote values here, even zero, unlike
                    // the text columns below.
                    stmt.setLong(2, positionMs)
                    stmt.setLong(3, durationMs)
                    stmt.setString(4, title)
                    stmt.setString(5, logo)
                    stmt.setString(6, contentId)
                    stmt.setString(7, contentType)
                    stmt.setString(8, contentType)
                    stmt.setString(9, existingId!!)
                    stmt.executeUpdate()
                }
            else ->
                conn.prepareStatement("INSERT INTO watch_history (id, playlistId, contentId, contentType, title, logo, streamUrl, timestamp, positionMs, durationMs, profile_id)\n                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                ).use { stmt ->
                    stmt.setString(1, UUID.randomUUID().toString())
                    // New rows take the playlist id from getActivePlaylistId and fall back to an
                    // empty string when it returns null.
                    stmt.setString(2, getActivePlaylistId() ?: "")
                    stmt.setString(3, contentId)
                    stmt.setString(4, contentType)
                    stmt.setString(5, title)
                    stmt.setString(6, logo)
                    stmt.setString(7, streamUrl)
                    stmt.setLong(8, timestamp)
                    stmt.setLong(9, positionMs)
                    stmt.setLong(10, durationMs)
                    stmt.setString(11, profileId)
                    stmt.executeUpdate()
                }
        }
    }

    /** Manually-watched episode keys of the active profile, unwatched ones excluded. */
    fun watchedKeys(): Set<String> = getConnection().use { conn ->
        conn.prepareStatement("SELECT key FROM watched_episodes WHERE profile_id = ? AND removed = 0").use { stmt ->
            stmt.setString(1, activeProfileId)
            stmt.executeQuery().use { rs ->
                buildSet {
                    // buildSet collapses duplicate keys, so each key appears once in the result.
                    while (rs.next()) add(rs.getString(1))
                }
            }
        }
    }

    /**
     * True for any row of the key in the active profile, including rows with removed = 1. It tells
     * whether the episode was ever recorded, unlike watchedKeys.
     */
    fun hasWatchedRow(key: String): Boolean = getConnection().use { conn ->
        conn.prepareStatement("SELECT 1 FROM watched_episodes WHERE key = ? AND profile_id = ? LIMIT 1").use { stmt ->
            stmt.setString(1, key)
            stmt.setString(2, activeProfileId)
            stmt.executeQuery().use { rs -> rs.next() }
        }
    }

    /** Upserts every time, even on the same watched state, because its `at` decides sync conflicts. */
    fun setWatched(key: String, title: String, seriesId: String, epId: String, watched: Boolean, at: Long = System.currentTimeMillis()) = getConnection().use { conn ->
        conn.prepareStatement("INSERT OR REPLACE INTO watched_episodes (key, profile_id, title, series_id, ep_id, at, removed) VALUES (?, ?, ?, ?, ?, ?, ?)"
        ).use { stmt ->
            stmt.setString(1, key)
            stmt.setString(2, activeProfileId)
            stmt.setString(3, title)
            stmt.setString(4, seriesId)
            stmt.setString(5, epId)
            stmt.setLong(6, at)
            // The stored flag is the inverse of watched: true writes removed = 0, false writes
            // removed = 1.
            stmt.setInt(7, if (watched) 0 else 1)
            stmt.executeUpdate()
        }
    }

    /** Merge one remote watched-status row, applied only when remote `at` > local `at` (newer wins). */
    fun mergeRemoteWatched(key: String, title: String, seriesId: String, epId: String, removed: Boolean, at: Long, profileId: String) = getConnection().use { conn ->
        conn.prepareStatement("INSERT INTO watched_episodes (key, profile_id, title, series_id, ep_id, at, removed) VALUES (?, ?, ?, ?, ?, ?, ?)\n            ON CONFLICT(key, profile_id) DO UPDATE SET title = excluded.title, series_id = excluded.series_id,\n            ep_id = excluded.ep_id, at = excluded.at, removed = excluded.removed WHERE excluded.at > watched_episodes.at"
        ).use { stmt ->
            stmt.setString(1, key)
            // A new key is always inserted. On conflict the update runs only when the remote at is
            // strictly greater: local 200 with remote 200 leaves the row as it is, and remote 201
            // replaces every field.
            stmt.setString(2, profileId)
            stmt.setString(3, title)
            stmt.setString(4, seriesId)
            stmt.setString(5, epId)
            stmt.setLong(6, at)
            stmt.setInt(7, if (removed) 1 else 0)
            stmt.executeUpdate()
        }
    }

    /**
     * Nullable text columns logo, contentId, audioTrack and subtitleTrack become empty strings.
     * The map keys are the names callers read, not the column names.
     */
    private fun historyRow(rs: ResultSet): Map<String, Any> = mapOf(
        "id" to rs.getString("id"),
        "type" to rs.getString("contentType"),
        "contentId" to (rs.getString("contentId") ?: ""),
        "name" to rs.getString("title"),
        "stream_icon" to (rs.getString("logo") ?: ""),
        "direct_url" to rs.getString("streamUrl"),
        "timestamp" to rs.getLong("timestamp"),
        "positionMs" to rs.getLong("positionMs"),
        "durationMs" to rs.getLong("durationMs"),
        "audioTrack" to (rs.getString("audioTrack") ?: ""),
        "subtitleTrack" to (rs.getString("subtitleTrack") ?: ""),
    )

    /**
     * Both placeholders take a profile id, and the subquery excludes only that profile's
     * tombstones, so a delete in one profile leaves another profile's history visible. Callers
     * must bind the id twice, as getHistory does.
     */
    private fun historySelect(): String = "SELECT id, contentType, contentId, title, logo, streamUrl, timestamp, positionMs, durationMs, audioTrack, subtitleTrack FROM watch_history\nWHERE profile_id = ?\nAND streamUrl NOT IN (SELECT streamUrl FROM history_tombstones WHERE profile_id = ?)"

    /**
     * Newest entries first, capped at 100 rows after tombstoned URLs are filtered out.
     */
    fun getHistory(): List<Map<String, Any>> = getConnection().use { conn ->
        conn.prepareStatement("${historySelect()} ORDER BY timestamp DESC LIMIT 100").use { stmt ->
            stmt.setString(1, activeProfileId)
            stmt.setString(2, activeProfileId)
            stmt.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(historyRow(rs))
                }
            }
        }
    }

    /*
     * Wraps a SQL database for the desktop app: per-profile watch history, favorites and track
     * choices, plus a TMDB response cache, a catalog cache and a rating cache. Every method opens its
     * own connection through getConnection and closes it with use, so no statement or result set
     * outlives a call. Profile-scoped queries bind activeProfileId at call time, so changing it
     * affects only the next query. Writes to tmdb_cache trigger a throttled eviction pass that trims
     * both cache tables by age and then by size.
     */



    // ── history ───────────────────────────────────────────────────────────────

    fun getHistoryAll(): List<Map<String, Any?>> =
        getConnection().use { conn ->
            conn.prepareStatement("${historySelect()} ORDER BY timestamp DESC").use { stmt ->
                stmt.setString(1, activeProfileId)
                // Both history binds are the active profile, and their order must match the
                // placeholders historySelect produces.
                stmt.setString(2, activeProfileId)
                stmt.executeQuery().use { rs -> buildList { while (rs.next()) add(historyRow(rs)) } }
            }
        }

    /**
     * Returns only the newest matching entry; streamUrl binds third, after historySelect's two
     * profile placeholders.
     */
    fun getHistoryEntry(streamUrl: String): Map<String, Any?>? =
        getConnection().use { conn ->
            conn.prepareStatement("${historySelect()} AND streamUrl = ? ORDER BY timestamp DESC LIMIT 1").use { stmt ->
                stmt.setString(1, activeProfileId); stmt.setString(2, activeProfileId); stmt.setString(3, streamUrl)
                stmt.executeQuery().use { rs -> if (rs.next()) historyRow(rs) else null }
            }
        }

    // Favorites are stored in one table discriminated by `type`; a null type returns every type.
    fun getFavoriteUrls(type: String? = null): Set<String> =
        getConnection().use { conn ->
            val sql = "SELECT streamUrl FROM favorites WHERE profile_id = ?" + if (type != null) " AND type = ?" else ""
            conn.prepareStatement(sql).use { stmt ->
                stmt.setString(1, activeProfileId)
                if (type != null) stmt.setString(2, type)
                // Null or blank URLs are dropped, and the Set collapses a URL stored under several
                // types into one entry.
                stmt.executeQuery().use { rs -> buildSet { while (rs.next()) rs.getString(1)?.takeIf { it.isNotBlank() }?.let { add(it) } } }
            }
        }

    // ── track selection ───────────────────────────────────────────────────────

    fun saveTrackSelection(streamUrl: String, audioTrack: String?, subtitleTrack: String?): Int =
        getConnection().use { conn ->
            conn.prepareStatement("UPDATE watch_history SET audioTrack = ?, subtitleTrack = ? WHERE streamUrl = ? AND profile_id = ?").use { stmt ->
                stmt.setString(1, audioTrack); stmt.setString(2, subtitleTrack)
                stmt.setString(3, streamUrl); stmt.setString(4, activeProfileId)
                // Returns the number of rows changed; 0 means no history row exists for this URL
                // in the active profile, and nothing is inserted.
                stmt.executeUpdate()
            }
        }

    // ── tmdb cache ────────────────────────────────────────────────────────────


    private fun evictCachesIfDue() {
        val now = System.currentTimeMillis()
        if (now - lastCacheEvictAt < cacheEvictIntervalMs) return
        // The timestamp moves before the work, so a failed pass still waits a full interval before
        // the next try; runCatching swallows that failure.
        lastCacheEvictAt = now
        runCatching {
            getConnection().use { conn ->
                evictCacheTable(conn, "tmdb_cache", cacheTtlMs, tmdbCacheByteBudget, tmdbCacheMaxRowsFallback)
                evictCacheTable(conn, "catalog_cache", cacheTtlMs, catalogCacheByteBudget, catalogCacheMaxRowsFallback)
            }
        }
    }


    // Generic (byte-budgeted w/ row-count fallback) cache eviction shared by tmdb_cache and catalog_cache.
    private fun evictCacheTable(
        conn: java.sql.Connection, table: String, ttlMs: Long, byteBudget: Long, maxRowsFallback: Int
    ) {
        // With ttlMs 1000 and now 5000, the first delete removes every row fetched before 4000.
        val cutoff = System.currentTimeMillis() - ttlMs
        conn.createStatement().use { stmt ->
            stmt.executeUpdate("DELETE FROM $table WHERE fetched_at < $cutoff")
            // Keeps the newest rows whose running payload length stays within byteBudget: with
            // budget 100 and payloads 40, 50, 30 newest first, the totals are 40, 90, 120, so the
            // third row goes. Rows that tie on fetched_at share one running total.
            val usedWindow = runCatching {
                stmt.executeUpdate(
                    """DELETE FROM $table WHERE cache_key NOT IN (
                    SELECT cache_key FROM (
                        SELECT cache_key,
                            SUM(LENGTH(payload)) OVER (ORDER BY fetched_at DESC) AS running_bytes
                        FROM $table
                    ) WHERE running_bytes <= $byteBudget
                )""".trimIndent()
                )
                true
            }.getOrDefault(false)
            // If the windowed delete threw, for instance where window functions are unsupported,
            // only the newest maxRowsFallback rows are kept instead.
            if (!usedWindow) {
                stmt.executeUpdate(
                    """DELETE FROM $table WHERE cache_key NOT IN (
                    SELECT cache_key FROM $table ORDER BY fetched_at DESC LIMIT $maxRowsFallback
                )""".trimIndent()
                )
            }
        }
    }

    fun getTmdbCache(key: String): Map<String, Any>? =
        getConnection().use { conn ->
            val row = conn.prepareStatement("SELECT payload, fetched_at FROM tmdb_cache WHERE cache_key = ?").use { stmt ->
                stmt.setString(1, key)
                stmt.executeQuery().use { rs -> if (rs.next()) rs.getString("payload") to rs.getLong("fetched_at") else null }
            } ?: return@use null
            // Age is checked at read time as well, since eviction runs only after writes and at
            // most once per interval.
            val ageMs = System.currentTimeMillis() - row.second
            // A fetched_at in the future gives a negative age; the entry is reported missing but
            // left in place.
            if (ageMs < 0) {
                null
            } else if (ageMs >= cacheTtlMs) {
                // Expired rows are deleted as soon as they are read, and the caller gets null.
                conn.prepareStatement("DELETE FROM tmdb_cache WHERE cache_key = ?").use { del ->
                    del.setString(1, key)
                    del.executeUpdate()
                }
                null
            } else {
                // Payloads that don't parse as a JSON object yield null rather than an exception.
                @Suppress("UNCHECKED_CAST")
                runCatching { gson.fromJson(row.first, Map::class.java) as? Map<String, Any> }.getOrNull()
            }
        }

    // Loads every cached rating in one query, keyed by rating_key.
    fun loadRatingCache(): Map<String, CachedRating> =
        getConnection().use { conn ->
            conn.createStatement().use { stmt ->
                stmt.executeQuery("SELECT rating_key, rating, vote_count, year, genres, fetched_at FROM rating_cache").use { rs ->
                    buildMap {
                        // Null year or genres become empty strings, and a null rating or
                        // vote_count reads as 0 through JDBC.
                        while (rs.next()) put(rs.getString(1), CachedRating(rs.getDouble(2), rs.getInt(3), rs.getString(4) ?: "", rs.getString(5) ?: "", rs.getLong(6)))
                    }
                }
            }
        }

    // Bulk upsert many ratings in one batch commit.
    fun putRatingCache(rows: Map<String, CachedRating>) {
        if (rows.isEmpty()) return
        getConnection().use { conn ->
            conn.autoCommit = false
            try {
                conn.prepareStatement("INSERT OR REPLACE INTO rating_cache(rating_key, rating, vote_count, year, genres, fetched_at) VALUES(?,?,?,?,?,?)").use { stmt ->
                    for ((key, r) in rows) {
                        stmt.setString(1, key)
                        stmt.setDouble(2, r.rating)
                        stmt.setInt(3, r.voteCount)
                        stmt.setString(4, r.year)
                        stmt.setString(5, r.genres)
                        stmt.setLong(6, r.fetchedAt)
                        stmt.addBatch()
                    }
                    stmt.executeBatch()
                }
                conn.commit()
            } catch (e: Exception) {
                conn.rollback()
                throw e
            } finally {
                // The pooled connection goes back in auto-commit mode, so later writes on it
                // commit at once instead of holding the write lock.
                conn.autoCommit = true
            }
        }
    }

    fun putTmdbCache(key: String, payload: String) {
        getConnection().use { conn ->
            conn.prepareStatement("INSERT OR REPLACE INTO tmdb_cache(cache_key, payload, fetched_at) VALUES(?, ?, ?)").use { stmt ->
                stmt.setString(1, key); stmt.setString(2, payload); stmt.setLong(3, System.currentTimeMillis())
                stmt.executeUpdate()
            }
            // Eviction is attempted after every insert but runs only once the interval has passed.
            evictCachesIfDue()
        }
    }


    /*
     * Persists a desktop app's local data in SQL tables: a key-value catalog cache with age-based
     * expiry, per-profile watch history with deletion tombstones, and user profiles with soft removal.
     * Each method opens its own connection through getConnection(), runs one or two statements and
     * closes everything through use blocks, so no connection or statement is held between calls.
     * History reads and deletes are scoped by the shared activeProfileId field, while cache and
     * profile methods ignore it. Integer-returning writers pass back the affected-row count of their
     * last statement.
     */



    /**
     * Returns the stored timestamp even for an expired entry, since it neither checks the TTL nor
     * deletes anything.
     */
    fun getCatalogCacheFetchedAt(key: String): Long? = getConnection().use { conn ->
        conn.prepareStatement("SELECT fetched_at FROM catalog_cache WHERE cache_key = ?").use { stmt ->
            stmt.setString(1, key)
            stmt.executeQuery().use { rs -> if (rs.next()) rs.getLong(1) else null }
        }
    }

    /**
     * Returns the cached payload for [key], or null when absent. An entry older than the cache TTL
     * is deleted and treated as absent.
     */
    fun getCatalogCache(key: String): String? = getConnection().use { conn ->
        val row = conn.prepareStatement("SELECT payload, fetched_at FROM catalog_cache WHERE cache_key = ?").use { stmt ->
            stmt.setString(1, key)
            stmt.executeQuery().use { rs ->
                if (rs.next()) rs.getString("payload") to rs.getLong("fetched_at") else null
            }
        }
        if (row == null) {
            null
        } else if (System.currentTimeMillis() - row.second > cacheTtlMs) {
            conn.prepareStatement("DELETE FROM catalog_cache WHERE cache_key = ?").use { stmt ->
                stmt.setString(1, key)
                stmt.executeUpdate()
            }
            null
        } else {
            row.first
        }
    }

    fun putCatalogCache(key: String, payload: String) {
        getConnection().use { conn ->
            conn.prepareStatement("INSERT OR REPLACE INTO catalog_cache(cache_key, payload, fetched_at) VALUES(?, ?, ?)").use { stmt ->
                stmt.setString(1, key)
                stmt.setString(2, payload)
                stmt.setLong(3, System.currentTimeMillis())
                stmt.executeUpdate()
            }
            // Runs after the insert, on the same connection before it closes.
            evictCachesIfDue()
        }
    }

    /**
     * Returns how many cache rows were removed, counting expired and fresh alike.
     */
    fun clearCatalogCache(): Int = getConnection().use { conn ->
        conn.createStatement().use { it.executeUpdate("DELETE FROM catalog_cache") }
    }

    /** Tombstones the entry's stream URL for the active profile, then deletes the entry. */
    fun deleteHistoryEntry(id: String): Int = getConnection().use { conn ->
        conn.prepareStatement("""INSERT OR REPLACE INTO history_tombstones (streamUrl, profile_id, deleted_at)
            SELECT streamUrl, profile_id, ? FROM watch_history WHERE id = ? AND profile_id = ?""").use {
            it.setLong(1, System.currentTimeMillis())
            it.setString(2, id)
            it.setString(3, activeProfileId)
            it.executeUpdate()
        }
        conn.prepareStatement("DELETE FROM watch_history WHERE id = ? AND profile_id = ?").use {
            it.setString(1, id)
            it.setString(2, activeProfileId)
            it.executeUpdate()
        }
    }

    fun deleteHistoryByStreamUrl(streamUrl: String): Int = getConnection().use { conn ->
        conn.prepareStatement("INSERT OR REPLACE INTO history_tombstones (streamUrl, profile_id, deleted_at) VALUES(?, ?, ?)").use { stmt ->
            stmt.setString(1, streamUrl)
            stmt.setString(2, activeProfileId)
            stmt.setLong(3, System.currentTimeMillis())
            stmt.executeUpdate()
        }
        // The result is the number of history rows deleted, which can be several if the same URL
        // was logged more than once.
        conn.prepareStatement("DELETE FROM watch_history WHERE streamUrl = ? AND profile_id = ?").use { stmt ->
            stmt.setString(1, streamUrl)
            stmt.setString(2, activeProfileId)
            stmt.executeUpdate()
        }
    }

    /**
     * History entries worth resuming: watched past 30 s but not beyond 88% of their duration,
     * newest first.
     */
    fun getResumeCandidates(limit: Int = 200): List<Map<String, Any?>> = getConnection().use { conn ->
        conn.prepareStatement("""
            ${historySelect()}
            AND positionMs > 30000 AND durationMs > 0 AND positionMs < durationMs * 0.88
            ORDER BY timestamp DESC LIMIT ?
        """.trimIndent()).use { stmt ->
            stmt.setString(1, activeProfileId)
            stmt.setString(2, activeProfileId)
            stmt.setInt(3, limit)
            stmt.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(historyRow(rs))
                    }
                }
            }
        }
    }

    fun clearHistory(): Int = getConnection().use { conn ->
        conn.prepareStatement("""INSERT OR REPLACE INTO history_tombstones (streamUrl, profile_id, deleted_at)
            SELECT streamUrl, profile_id, ? FROM watch_history WHERE profile_id = ?""").use {
            it.setLong(1, System.currentTimeMillis())
            it.setString(2, activeProfileId)
            it.executeUpdate()
        }
        conn.prepareStatement("DELETE FROM watch_history WHERE profile_id = ?").use {
            it.setString(1, activeProfileId)
            it.executeUpdate()
        }
    }

    /**
     * Sorted by at ascending; removed profiles are left out unless includingRemoved is true. Null
     * name or avatar become empty strings, and isKids and removed are read as 1 meaning true.
     */
    fun profiles(includeRemoved: Boolean = false): List<DesktopProfile> = getConnection().use { conn ->
        val includingRemoved = includeRemoved
        val sql = "SELECT id, name, avatar, isKids, settings, at, removed FROM profiles" +
            (if (includingRemoved) "" else " WHERE removed = 0") + " ORDER BY at"
        conn.createStatement().use { stmt ->
            stmt.executeQuery(sql).use { rs ->
                buildList {
                    while (rs.next()) {
                        add(
                            DesktopProfile(
                                rs.getString("id"),
                                rs.getString("name") ?: "",
                                rs.getString("avatar") ?: "",
                                rs.getInt("isKids") == 1,
                                rs.getString("settings"),
                                rs.getLong("at"),
                                rs.getInt("removed") == 1,
                            )
                        )
                    }
                }
            }
        }
    }

    fun profileById(id: String): DesktopProfile? = getConnection().use { conn ->
        conn.prepareStatement("SELECT id, name, avatar, isKids, settings, at, removed FROM profiles WHERE id = ?").use { stmt ->
            stmt.setString(1, id)
            stmt.executeQuery().use { rs ->
                if (rs.next()) {
                    DesktopProfile(
                        rs.getString("id"),
                        rs.getString("name") ?: "",
                        rs.getString("avatar") ?: "",
                        rs.getInt("isKids") == 1,
                        rs.getString("settings"),
                        rs.getLong("at"),
                        rs.getInt("removed") == 1,
                    )
                } else {
                    null
                }
            }
        }
    }

    /**
     * All columns, including at and removed, are overwritten on a matching id, so upserting with
     * removed false restores a soft-removed profile.
     */
    fun upsertProfile(p: DesktopProfile): Int = getConnection().use { conn ->
        conn.prepareStatement("""
            INSERT INTO profiles (id, name, avatar, isKids, settings, at, removed) VALUES (?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET name = excluded.name, avatar = excluded.avatar,
                isKids = excluded.isKids, settings = excluded.settings, at = excluded.at, removed = excluded.removed
        """.trimIndent()).use { stmt ->
            stmt.setString(1, p.id)
            stmt.setString(2, p.name)
            stmt.setString(3, p.avatar)
            stmt.setInt(4, if (p.isKids) 1 else 0)
            stmt.setString(5, p.settings)
            stmt.setLong(6, p.at)
            stmt.setInt(7, if (p.removed) 1 else 0)
            stmt.executeUpdate()
        }
    }

    /**
     * Soft removal: the row stays, so profileById and profiles(true) still return it, and the new
     * at value changes where it sorts.
     */
    fun markProfileRemoved(id: String, at: Long): Int = getConnection().use { conn ->
        conn.prepareStatement("UPDATE profiles SET removed = 1, at = ? WHERE id = ?").use { stmt ->
            stmt.setLong(1, at)
            stmt.setString(2, id)
            stmt.executeUpdate()
        }
    }


    /**
     * Every method opens what getConnection returns inside use, so the connection and statement are
     * closed when the method returns or throws, and each method returns executeUpdate's count of
     * changed rows.
     */
    
    /**
     * Delete a profile by ID.
     */
    fun deleteProfile(id: String): Int {
        return getConnection().use { conn ->
            conn.prepareStatement("DELETE FROM profiles WHERE id = ?").use { stmt ->
                stmt.setString(1, id)
                // A result of 0 means no profile had this id; rows in watch_history, favorites and
                // channel_lists that point at it are not touched here.
                stmt.executeUpdate()
            }
        }
    }
    
    // ============ Profile Extension Operations ============
    
    /**
     * Update profile settings.
     */
    fun updateProfileSettings(id: String, settings: String, at: Long): Int {
        return getConnection().use { conn ->
            conn.prepareStatement("UPDATE profiles SET settings = ?, at = ? WHERE id = ?").use { stmt ->
                stmt.setString(1, settings)
                stmt.setLong(2, at)
                stmt.setString(3, id)
                // Both settings and at are overwritten together; indexes follow placeholder order,
                // so the id is parameter 3.
                stmt.executeUpdate()
            }
        }
    }
    
    /**
     * Reassign watch history from one profile to another.
     */
    fun reassignHistory(fromProfile: String, toProfile: String): Int {
        return getConnection().use { conn ->
            conn.prepareStatement("UPDATE watch_history SET profile_id = ? WHERE profile_id = ?").use { stmt ->
                stmt.setString(1, toProfile)
                stmt.setString(2, fromProfile)
                // Moves every matching row in one statement; nothing checks that toProfile exists,
                // and equal ids change nothing but still report the matched count.
                stmt.executeUpdate()
            }
        }
    }
    
    /**
     * Reassign favorites from one profile to another.
     */
    fun reassignFavorites(fromProfile: String, toProfile: String): Int {
        return getConnection().use { conn ->
            conn.prepareStatement("UPDATE favorites SET profile_id = ? WHERE profile_id = ?").use { stmt ->
                stmt.setString(1, toProfile)
                stmt.setString(2, fromProfile)
                stmt.executeUpdate()
            }
        }
    }
    
    /**
     * Reassign custom lists from one profile to another.
     */
    fun reassignCustomLists(fromProfile: String, toProfile: String): Int {
        // Same pattern as the other reassign methods, applied to channel_lists.
        return getConnection().use { conn ->
            conn.prepareStatement("UPDATE channel_lists SET profile_id = ? WHERE profile_id = ?").use { stmt ->
                stmt.setString(1, toProfile)
                stmt.setString(2, fromProfile)
                stmt.executeUpdate()
            }
        }
    }
    
    // ============ Watch History Cleanup ============
    
    /**
     * Delete history entries older than 30 days.
     */
    fun cleanupOldHistory(): Int {
        // 30L keeps the math in Long: 30*24*60*60*1000 is 2,592,000,000, which would overflow Int,
        // whose maximum is 2,147,483,647.
        val thirtyDaysAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)
        return getConnection().use { conn ->
            conn.prepareStatement("DELETE FROM watch_history WHERE timestamp < ?").use { stmt ->
                stmt.setLong(1, thirtyDaysAgo)
                // The comparison is strict, so a row stamped exactly at the cutoff is kept;
                // timestamps are compared as epoch milliseconds.
                stmt.executeUpdate()
            }
        }
    }

    /**
     * Single connection to the main database, used by every non-metadata method; transactions
     * toggle its autoCommit flag, so that setting is shared by everything using the connection at
     * that moment.
     */
    @get:JvmName("channelConnection")
    val connection: Connection by lazy { newPhysicalConnection().also { initChannelTables(it) } }

    /** Creates the channel, guide and channel-favourite tables that the members below use. */
    private fun initChannelTables(connection: Connection) {
        connection.createStatement().use {
            it.execute("PRAGMA foreign_keys = ON")
            // IF NOT EXISTS makes every statement here idempotent, so opening an existing file
            // leaves its tables and data as they are.
            it.execute(
                """
                CREATE TABLE IF NOT EXISTS playlists (
                    id TEXT NOT NULL PRIMARY KEY,
                    name TEXT NOT NULL,
                    type TEXT NOT NULL,
                    url TEXT,
                    username TEXT,
                    password TEXT,
                    filePath TEXT,
                    isActive INTEGER NOT NULL,
                    createdAt INTEGER NOT NULL,
                    updatedAt INTEGER NOT NULL
                )
                """.trimIndent()
            )
            // Deleting a playlist cascades to its channels, and favorite_channels' own foreign key
            // carries that on to their favorites.
            it.execute(
                """
                CREATE TABLE IF NOT EXISTS channels (
                    id TEXT NOT NULL PRIMARY KEY,
                    playlistId TEXT NOT NULL,
                    name TEXT NOT NULL,
                    logoUrl TEXT,
                    "group" TEXT NOT NULL,
                    streamUrl TEXT NOT NULL,
                    epgId TEXT,
                    FOREIGN KEY(playlistId) REFERENCES playlists(id) ON DELETE CASCADE
                )
                """.trimIndent()
            )
            it.execute("CREATE INDEX IF NOT EXISTS index_channels_playlistId ON channels(playlistId)")
            it.execute("CREATE INDEX IF NOT EXISTS index_channels_group ON channels(\"group\")")
            it.execute("CREATE INDEX IF NOT EXISTS index_channels_epgId ON channels(epgId)")
            // No foreign key ties programmes to channels; they join only through channels.epgId
            // matching channelEpgId.
            it.execute(
                """
                CREATE TABLE IF NOT EXISTS epg_programmes (
                    channelEpgId TEXT NOT NULL,
                    startTime INTEGER NOT NULL,
                    endTime INTEGER NOT NULL,
                    title TEXT NOT NULL,
                    description TEXT,
                    PRIMARY KEY(channelEpgId, startTime)
                )
                """.trimIndent()
            )
            // Matches the channelEpgId equality plus startTime ordering used by the EPG queries.
            it.execute("CREATE INDEX IF NOT EXISTS index_epg_programmes_channelEpgId_startTime ON epg_programmes(channelEpgId, startTime)")
            // playlistId is stored alongside channelId so favorites can be filtered per playlist
            // without a join.
            it.execute(
                """
                CREATE TABLE IF NOT EXISTS favorite_channels (
                    channelId TEXT NOT NULL PRIMARY KEY,
                    playlistId TEXT NOT NULL,
                    addedAt INTEGER NOT NULL,
                    FOREIGN KEY(channelId) REFERENCES channels(id) ON DELETE CASCADE
                )
                """.trimIndent()
            )
            it.execute("CREATE INDEX IF NOT EXISTS index_favorite_channels_playlistId ON favorite_channels(playlistId)")
            // The playlists table already exists without this column; the file path is added to it.
            runCatching { it.execute("ALTER TABLE playlists ADD COLUMN filePath TEXT") }
            // Written on every open; nothing in this class reads it back.
            it.execute("PRAGMA user_version = 8")
        }
    }

    // --- playlists ---------------------------------------------------------

    fun getActivePlaylist(): PlaylistRow? = connection.createStatement()
        .executeQuery("SELECT * FROM playlists WHERE isActive = 1 LIMIT 1")
        .use { rs -> if (rs.next()) rs.toPlaylist() else null }

    /**
     * Re-saving through savePlaylist rewrites createdAt, so this order follows the time of each
     * playlist's latest save.
     */
    fun getAllPlaylistRows(): List<PlaylistRow> = connection.createStatement()
        .executeQuery("SELECT * FROM playlists ORDER BY createdAt ASC")
        .use { rs -> buildList { while (rs.next()) add(rs.toPlaylist()) } }

    /**
     * INSERT OR REPLACE on the id primary key makes this an upsert; createdAt and updatedAt both
     * receive the same current millisecond value.
     */
    fun savePlaylist(playlist: PlaylistRow) {
        connection.prepareStatement(
            """
            INSERT OR REPLACE INTO playlists
            (id, name, type, url, username, password, filePath, isActive, createdAt, updatedAt)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent()
        ).use { stmt ->
            val now = System.currentTimeMillis()
            stmt.setString(1, playlist.id)
            stmt.setString(2, playlist.name)
            stmt.setString(3, playlist.type)
            stmt.setString(4, playlist.url)
            stmt.setString(5, playlist.username)
            stmt.setString(6, playlist.password)
            stmt.setString(7, playlist.filePath)
            stmt.setInt(8, if (playlist.isActive) 1 else 0)
            stmt.setLong(9, now)
            stmt.setLong(10, now)
            stmt.executeUpdate()
        }
    }

    /** Deactivates all playlists and inserts a new active Xtream playlist in one transaction. */
    fun saveXtreamPlaylist(name: String, serverUrl: String, username: String, password: String) {
        getConnection().use { conn ->
            conn.autoCommit = false
            // Both statements share one transaction: if the insert throws, the rollback also
            // undoes the deactivation, so the previously active playlist stays active.
            try {
                conn.createStatement().use {
                    it.executeUpdate("UPDATE playlists SET isActive = 0")
                }
                conn.prepareStatement(
                    "INSERT INTO playlists (id, name, type, url, username, password, isActive, createdAt, updatedAt)\n" +
                        "VALUES (?, ?, 'XTREAM', ?, ?, ?, 1, ?, ?)"
                ).use { stmt ->
                    val now = System.currentTimeMillis()
                    // The new row's id is a random UUID, so this always adds a playlist rather
                    // than updating an existing one.
                    stmt.setString(1, UUID.randomUUID().toString())
                    stmt.setString(2, name)
                    stmt.setString(3, serverUrl)
                    stmt.setString(4, username)
                    stmt.setString(5, password)
                    stmt.setLong(6, now)
                    stmt.setLong(7, now)
                    stmt.executeUpdate()
                }
                conn.commit()
            } catch (error: Exception) {
                conn.rollback()
                throw error
            } finally {
                // Restoring autoCommit in finally puts the connection back to per-statement
                // commits whether the transaction committed or rolled back.
                conn.autoCommit = true
            }
        }
    }

    /**
     * Removes the playlist row; its channels and their favorites go with it through the cascades
     * declared in the schema. An unknown id deletes nothing.
     */
    @Synchronized
    fun deletePlaylistRow(playlistId: String) {
        connection.prepareStatement("DELETE FROM playlists WHERE id = ?").use {
            it.setString(1, playlistId)
            it.executeUpdate()
        }
    }

    /** Makes exactly one playlist active, atomically. */
    @Synchronized
    fun deactivateOthers(playlistId: String) {
        // If playlistId matches no row, the commit still happens and no playlist is left active.
        connection.autoCommit = false
        try {
            connection.createStatement().use {
                it.executeUpdate("UPDATE playlists SET isActive = 0")
            }
            connection.prepareStatement("UPDATE playlists SET isActive = 1 WHERE id = ?").use {
                it.setString(1, playlistId)
                it.executeUpdate()
            }
            connection.commit()
        } catch (e: Exception) {
            connection.rollback()
            throw e
        } finally {
            connection.autoCommit = true
        }
    }

    // --- channels ----------------------------------------------------------

    @Synchronized
    fun replaceChannels(playlistId: String, channels: List<ChannelRow>) {
        // Replaces a playlist's channels in one transaction: prune favorites, delete the
        // playlist's channels, then batch-insert the new rows. Any failure rolls back all three
        // steps.
        connection.autoCommit = false
        try {
            // Keep favorites but drop ones not present in the new list
            val keepIds = channels.map { it.id }.toSet()
            if (keepIds.isNotEmpty()) {
                // Ids are embedded as SQL string literals with each single quote doubled, so the
                // id a'b becomes 'a''b'. An empty list takes the else branch, which drops every
                // favorite of the playlist.
                val list = keepIds.joinToString(",") { "'${it.replace("'", "''")}'" }
                connection.prepareStatement(
                    "DELETE FROM favorite_channels WHERE playlistId = ? AND channelId NOT IN ($list)"
                ).use {
                    it.setString(1, playlistId)
                    it.executeUpdate()
                }
            } else {
                connection.prepareStatement("DELETE FROM favorite_channels WHERE playlistId = ?").use {
                    it.setString(1, playlistId)
                    it.executeUpdate()
                }
            }
            // Only rows of playlistId are removed; channels of other playlists stay, though INSERT
            // OR REPLACE below overwrites any row with the same id, whichever playlist it belongs
            // to.
            connection.prepareStatement("DELETE FROM channels WHERE playlistId = ?").use {
                it.setString(1, playlistId)
                it.executeUpdate()
            }
            connection.prepareStatement(
                """
                INSERT OR REPLACE INTO channels
                (id, playlistId, name, logoUrl, "group", streamUrl, epgId)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """.trimIndent()
            ).use { stmt ->
                for (row in channels) {
                    stmt.setString(1, row.id)
                    // Each row's own playlistId is written, not the method argument, so rows must
                    // carry the same id the delete used or they land under another playlist.
                    stmt.setString(2, row.playlistId)
                    stmt.setString(3, row.name)
                    stmt.setString(4, row.logoUrl)
                    stmt.setString(5, row.group)
                    stmt.setString(6, row.streamUrl)
                    stmt.setString(7, row.epgId)
                    stmt.addBatch()
                    if (channels.size > 5000) {
                        stmt.executeBatch()
                    }
                }
                // Sends whatever rows remain in the batch; with an empty list the batch is empty
                // and nothing is inserted.
                stmt.executeBatch()
            }
            connection.commit()
        } catch (e: Exception) {
            connection.rollback()
            throw e
        } finally {
            connection.autoCommit = true
        }
    }

    /**
     * Ordered by group, then name, so callers receive channels already grouped.
     */
    fun getChannelsForPlaylist(playlistId: String): List<ChannelRow> = connection
        .prepareStatement("SELECT * FROM channels WHERE playlistId = ? ORDER BY \"group\" ASC, name ASC")
        .use { stmt ->
            stmt.setString(1, playlistId)
            stmt.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toChannel()) } }
        }

    /**
     * One pair per distinct group with its channel count; channels in groups News, News and Sport
     * give (News, 2) and (Sport, 1).
     */
    fun getGroupsForPlaylist(playlistId: String): List<Pair<String, Int?>> = connection
        .prepareStatement("SELECT \"group\", COUNT(*) FROM channels WHERE playlistId = ? GROUP BY \"group\" ORDER BY \"group\"")
        .use { stmt ->
            stmt.setString(1, playlistId)
            stmt.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.getString(1) to rs.getInt(2)) } }
        }

    fun countChannels(playlistId: String): Int = connection
        .prepareStatement("SELECT COUNT(*) FROM channels WHERE playlistId = ?").use { stmt ->
            stmt.setString(1, playlistId)
            stmt.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }

    // --- EPG ---------------------------------------------------------------

    fun getCurrentAndNextProgramsForChannel(epgId: String?, now: Long): Pair<EpgProgrammeRow?, EpgProgrammeRow?> {
        // A null or blank epgId means the channel has no guide key, so both halves are null and no
        // query runs.
        if (epgId.isNullOrBlank()) return null to null
        // Takes the first two programmes that are still running or upcoming. With now=100 and rows
        // 50-120, 120-180 and 180-240, it returns 50-120 as current and 120-180 as next. If
        // nothing is airing at now, the first element is the next upcoming programme.
        connection.prepareStatement(
            "SELECT * FROM epg_programmes WHERE channelEpgId = ? AND endTime > ? ORDER BY startTime ASC LIMIT 2"
        ).use { stmt ->
            stmt.setString(1, epgId)
            stmt.setLong(2, now)
            val rows = buildList { stmt.executeQuery().use { rs -> while (rs.next()) add(rs.toEpg()) } }
            // getOrNull covers zero or one returned row, leaving the missing halves null.
            return rows.getOrNull(0) to rows.getOrNull(1)
        }
    }

    fun getProgrammes(epgId: String?, from: Long, to: Long): List<EpgProgrammeRow> {
        if (epgId.isNullOrBlank()) return emptyList()
        // Overlap test: a programme is kept when it ends after from and starts before to. With
        // from=100 and to=200, the rows 80-110 and 190-250 are kept, while 200-260 is not.
        return connection.prepareStatement(
            "SELECT * FROM epg_programmes WHERE channelEpgId = ? AND endTime > ? AND startTime < ? ORDER BY startTime ASC"
        ).use { stmt ->
            stmt.setString(1, epgId)
            stmt.setLong(2, from)
            stmt.setLong(3, to)
            stmt.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toEpg()) } }
        }
    }

    /**
     * Wipes every channel's guide and loads items in one transaction, so an exception partway
     * through rolls back to the old guide.
     */
    fun replaceProgrammes(items: List<EpgProgrammeRow>) {
        connection.autoCommit = false
        try {
            connection.prepareStatement("DELETE FROM epg_programmes").use { it.executeUpdate() }
            // Rows sharing channelEpgId and startTime collapse to the last one, because OR REPLACE
            // resolves the primary-key conflict.
            connection.prepareStatement(
                "INSERT OR REPLACE INTO epg_programmes (channelEpgId, startTime, endTime, title, description) VALUES (?, ?, ?, ?, ?)"
            ).use { stmt ->
                for ((i, row) in items.withIndex()) {
                    stmt.setString(1, row.channelEpgId)
                    stmt.setLong(2, row.startTime)
                    stmt.setLong(3, row.endTime)
                    stmt.setString(4, row.title)
                    stmt.setString(5, row.description)
                    stmt.addBatch()
                    // Flushes every 5000 rows to bound the pending batch: 12000 items flush after
                    // 5000 and 10000, and the final executeBatch sends the last 2000.
                    if ((i + 1) % 5000 == 0) {
                        stmt.executeBatch()
                    }
                }
                stmt.executeBatch()
            }
            connection.commit()
        } catch (e: Exception) {
            connection.rollback()
            throw e
        } finally {
            connection.autoCommit = true
        }
    }

    /**
     * Clears the guide in autocommit mode, outside any transaction.
     */
    fun deleteAllProgrammes() {
        connection.prepareStatement("DELETE FROM epg_programmes").use { it.executeUpdate() }
    }

    // --- favorites ---------------------------------------------------------

    @Synchronized
    fun isFavoriteChannel(channelId: String): Boolean = connection
        .prepareStatement("SELECT COUNT(*) FROM favorite_channels WHERE channelId = ?").use { stmt ->
            stmt.setString(1, channelId)
            // True only when a row came back with a positive count; the count is at most 1 because
            // channelId is the primary key.
            stmt.executeQuery().use { rs -> rs.next() && rs.getInt(1) > 0 }
        }

    /**
     * OR REPLACE on the channelId key lets a repeated add refresh addedAt and playlistId instead
     * of failing. With foreign keys on, a channelId absent from channels makes the insert throw.
     */
    @Synchronized
    fun addFavorite(channelId: String, playlistId: String) {
        connection.prepareStatement(
            "INSERT OR REPLACE INTO favorite_channels (channelId, playlistId, addedAt) VALUES (?, ?, ?)"
        ).use { stmt ->
            stmt.setString(1, channelId)
            stmt.setString(2, playlistId)
            stmt.setLong(3, System.currentTimeMillis())
            stmt.executeUpdate()
        }
    }

    /**
     * Deleting a channel that is not a favorite changes nothing.
     */
    @Synchronized
    fun removeFavoriteChannel(channelId: String) {
        connection.prepareStatement("DELETE FROM favorite_channels WHERE channelId = ?").use {
            it.setString(1, channelId)
            it.executeUpdate()
        }
    }

    /**
     * The inner join keeps only favorites whose channel row still exists. It filters by the
     * playlistId stored on the favorite and sorts the result by channel name.
     */
    fun getFavoritesForPlaylist(playlistId: String): List<ChannelRow> = connection.prepareStatement(
        "SELECT c.* FROM channels c INNER JOIN favorite_channels f ON c.id = f.channelId WHERE f.playlistId = ? ORDER BY c.name ASC"
    ).use { stmt ->
        stmt.setString(1, playlistId)
        stmt.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toChannel()) } }
    }

    /**
     * Returned as a set for quick membership checks against a channel list.
     */
    fun getFavoriteChannelIdsForPlaylist(playlistId: String): Set<String> = connection
        .prepareStatement("SELECT channelId FROM favorite_channels WHERE playlistId = ?").use { stmt ->
            stmt.setString(1, playlistId)
            stmt.executeQuery().use { rs ->
                buildSet { while (rs.next()) add(rs.getString(1)) }
            }
        }

    // --- NAVIGATION (MOVIE/SERIES) ------------------------------------------

    /** Count of distinct titles by normalized title and release year. */
    fun countIndexedTitles(): Int {
        // Without an index file there is nothing to count. Each metadata method opens and closes
        // its own connection to that file, separate from connection.
        val index = metadataIndexFile() ?: return 0
        // Titles sharing a normalized title and the first four characters of release_year count
        // once: abc with years 2001-05-01 and 2001 forms the single key abc|2001.
        DriverManager.getConnection("jdbc:sqlite:${index.absolutePath}").use { conn ->
            conn.createStatement().executeQuery(
                "SELECT COUNT(DISTINCT normalized_title || '|' || substr(release_year, 1, 4)) FROM metadata"
            ).use { rs -> return if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    /** Page of indexed titles shorter than 20 chars starting with the given prefix. */
    fun browseBigTitles(prefix: String, limit: Int, offset: Int): List<IndexedTitle> {
        val index = metadataIndexFile() ?: return emptyList()

        // The wildcards % and _ are stripped before the GLOB pattern is built from the prefix.
        val strippedPrefix = prefix.replace("%", "").replace("_", "")

        val patternWithTr = strippedPrefix.replace("[ci]*".toRegex(RegexOption.IGNORE_CASE)) { match ->
            val ch = match.value
            val base = when (ch.lowercase()) {
                "i", "ı" -> "[iıİI]"
                "ş", "s" -> "[sşŞS]"
                "ğ", "g" -> "[gğĞG]"
                "ü", "u" -> "[uüÜU]"
                "ö", "o" -> "[oöÖO]"
                "ç", "c" -> "[cçÇC]"
                else -> "[$ch${if (ch == "i") "İ" else ch.uppercase()}]"
            }
            if (ch == "i" && ch != "İ") "[$base${ch}İ]" else base
        }

        // A row must match both LIKE and GLOB. Grouping by title and four-digit year gives one row
        // per distinct title and year, and the non-grouped columns come from one row of each
        // group, as SQLite allows for bare columns.
        val sql =
            "SELECT normalized_title, title, release_year, poster_url, poster_path, popularity, tmdb_id FROM metadata " +
                    "WHERE (LENGTH(normalized_title) < 20) " +
                    "AND normalized_title LIKE ? AND normalized_title GLOB ? " +
                    "GROUP BY normalized_title, substr(release_year, 1, 4) " +
                    "HAVING COUNT(*) >= 1 ORDER BY normalized_title ASC LIMIT ? OFFSET ?"

        DriverManager.getConnection("jdbc:sqlite:${index.absolutePath}").use { conn ->
            conn.prepareStatement(sql).use { stmt ->
                stmt.setString(1, "$prefix%")
                stmt.setString(2, "$patternWithTr*")
                // limit and offset page through the ordered groups, so page n of size k uses
                // offset n*k.
                stmt.setInt(3, limit)
                stmt.setInt(4, offset)

                stmt.executeQuery().use { rs ->
                    val out = ArrayList<IndexedTitle>()
                    while (rs.next()) {
                        // Poster resolution: a poster_url starting with http in any case wins.
                        // Otherwise a poster_path starting with / is appended to the TMDB image
                        // base at width 185, and otherwise the poster is the empty string. getInt
                        // yields 0 for SQL NULL, so a zero or negative tmdb_id becomes null.
                        out.add(
                            IndexedTitle(
                                normalizedTitle = rs.getString(1) ?: "",
                                title = rs.getString(2) ?: "",
                                year = (rs.getString(3) ?: "").take(4),
                                posterUrl = (rs.getString(4)?.takeIf { it.startsWith("http", true) }
                                    ?: rs.getString(5)?.takeIf { it.startsWith("/") }
                                        ?.let { "https://image.tmdb.org/t/p/w185$it" }
                                    ?: ""),
                                popularity = rs.getDouble(6),
                                tmdbId = rs.getInt(7).let { if (it > 0) it else null },
                            )
                        )
                    }
                    return out
                }
            }
        }
    }

    /** Number of titles of the letter shown in the BIG-NAV tab (again with >= 1 group). */
    fun countBigTitles(prefix: String): Int {
        // Wraps the same filter and grouping as browseBigTitles without LIMIT or OFFSET, so the
        // count equals the total number of rows that paging through browseBigTitles with the same
        // prefix can return.
        val index = metadataIndexFile() ?: return 0

        val strippedPrefix = prefix.replace("%", "").replace("_", "")

        val patternWithTr = strippedPrefix.replace("[ci]*".toRegex(RegexOption.IGNORE_CASE)) { match ->
            val ch = match.value
            val base = when (ch.lowercase()) {
                "i", "ı" -> "[iıİI]"
                "ş", "s" -> "[sşŞS]"
                "ğ", "g" -> "[gğĞG]"
                "ü", "u" -> "[uüÜU]"
                "ö", "o" -> "[oöÖO]"
                "ç", "c" -> "[cçÇC]"
                else -> "[$ch${if (ch == "i") "İ" else ch.uppercase()}]"
            }
            if (ch == "i" && ch != "İ") "[$base${ch}İ]" else base
        }

        val sql =
            "SELECT COUNT(*) FROM (SELECT normalized_title FROM metadata " +
                    "WHERE (LENGTH(normalized_title) < 20) " +
                    "AND normalized_title LIKE ? AND normalized_title GLOB ? " +
                    "GROUP BY normalized_title, substr(release_year, 1, 4) " +
                    "HAVING COUNT(*) >= 1)"

        DriverManager.getConnection("jdbc:sqlite:${index.absolutePath}").use { conn ->
            conn.prepareStatement(sql).use { stmt ->
                stmt.setString(1, "$prefix%")
                stmt.setString(2, "$patternWithTr*")

                stmt.executeQuery().use { rs -> return if (rs.next()) rs.getInt(1) else 0 }
            }
        }
    }

    /** Title search on the metadata index, matching both the raw term and its Turkish-folded form. */
    fun searchMetadataTitles(term: String, limit: Int = 40): List<TitleIndexHit> {
        // Terms of fewer than two characters after trimming return no hits, and the index is not
        // opened.
        val clean = term.trim()
        if (clean.length < 2) return emptyList()
        val index = metadataIndexFile() ?: return emptyList()
        DriverManager.getConnection("jdbc:sqlite:${index.absolutePath}").use { conn ->
            conn.prepareStatement(
                "SELECT tmdb_id, media_type, title, original_title FROM metadata\n" +
                    "                   WHERE normalized_title LIKE ? OR normalized_title LIKE ?\n" +
                    "                      OR title LIKE ? OR title LIKE ? OR original_title LIKE ? OR original_title LIKE ?\n" +
                    "                   ORDER BY popularity DESC LIMIT ?"
            ).use { stmt ->
                val like = "%$clean%"
                val likeFold = "%" + clean.replace('İ', 'i').replace('I', 'i').lowercase(Locale.ROOT)
                    .replace('ı', 'i').replace('ş', 's').replace('ğ', 'g')
                    .replace('ü', 'u').replace('ö', 'o').replace('ç', 'c') + "%"
                // Each of the three columns is tested with both the raw and the folded pattern,
                // and ORDER BY popularity DESC with LIMIT keeps the most popular matches.
                stmt.setString(1, like)
                stmt.setString(2, likeFold)
                stmt.setString(3, like)
                stmt.setString(4, likeFold)
                stmt.setString(5, like)
                stmt.setString(6, likeFold)
                stmt.setInt(7, limit)
                stmt.executeQuery().use { rs ->
                    return buildList {
                        while (rs.next()) {
                            // The second argument is null when media_type is null or blank, false
                            // when it is tv and true for any other value.
                            add(
                                TitleIndexHit(
                                    rs.getInt(1),
                                    rs.getString(2)?.takeIf { it.isNotBlank() }?.let { it != "tv" },
                                    rs.getString(3) ?: "",
                                    rs.getString(4) ?: "",
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /** Genres of the metadata index, ordered by how many titles carry them. */
    fun allGenres(limit: Int = 24): List<String> {
        val index = metadataIndexFile() ?: return emptyList()
        // Counts titles per genre name across the whole index.
        val counts = HashMap<String, Int>()
        DriverManager.getConnection("jdbc:sqlite:${index.absolutePath}").use { conn ->
            conn.createStatement()
                .executeQuery("SELECT genres FROM metadata WHERE genres IS NOT NULL AND genres != ''")
                .use { rs ->
                    while (rs.next()) {
                        // Brackets and quotes are stripped, and the rest is split on comma, slash
                        // and ampersand. distinct makes a genre count once per title, so
                        // ["Action", "Drama"] adds one to Action and one to Drama.
                        Regex("[\\[\\]\"']").replace(rs.getString(1), "")
                            .split(',', '/', '&')
                            .map { it.trim() }
                            .filter { it.isNotBlank() }
                            .distinct()
                            .forEach { counts[it] = (counts[it] ?: 0) + 1 }
                    }
                }
        }
        // sortedByDescending is stable, so genres with equal counts keep the HashMap's iteration
        // order, which is not defined.
        return counts.entries.sortedByDescending { it.value }.map { it.key }.take(limit)
    }

    /** Titles whose director (or cast) matches the name, ignoring case and Turkish letter variants. */
    fun findByPerson(name: String, directorOnly: Boolean, limit: Int = 80): List<IndexedTitle> {
        // A blank name returns nothing instead of building a pattern that matches everything.
        val clean = name.trim()
        if (clean.isBlank()) return emptyList()
        val index = metadataIndexFile() ?: return emptyList()
        // The column name is spliced into the SQL text, but it can only be one of these two
        // literals.
        val column = if (directorOnly) "director" else "cast_names"
        // GLOB pattern: glob metacharacters become single-char wildcards, letters become case classes
        val glob = buildString {
            append('*')
            for (ch in clean) {
                append(
                    when (ch.lowercaseChar()) {
                        '*', '?', '[' -> "?"
                        ']' -> "]"
                        'c', 'ç' -> "[cçCÇ]"
                        'g', 'ğ' -> "[gğGĞ]"
                        'i', 'ı' -> "[iıIİ]"
                        'o', 'ö' -> "[oöOÖ]"
                        's', 'ş' -> "[sşSŞ]"
                        'u', 'ü' -> "[uüUÜ]"
                        else -> "[${ch.lowercaseChar()}${ch.uppercaseChar()}]"
                    }
                )
            }
            // The leading and trailing * make it a substring match: Ali becomes *[aA][lL][iıIİ]*.
            append('*')
        }
        DriverManager.getConnection("jdbc:sqlite:${index.absolutePath}").use { conn ->
            conn.prepareStatement(
                """SELECT normalized_title, title, release_year, poster_url, poster_path, popularity, tmdb_id, media_type
                   FROM metadata WHERE $column GLOB ?
                   ORDER BY popularity DESC LIMIT ?""".trimIndent()
            ).use { stmt ->
                stmt.setString(1, glob)
                stmt.setInt(2, limit)
                stmt.executeQuery().use { rs ->
                    return buildList {
                        while (rs.next()) {
                            // Same poster resolution as in browseBigTitles: an http poster_url,
                            // else a slash-prefixed poster_path on the width-185 image base, else
                            // empty.
                            val poster = rs.getString(4)?.takeIf { it.startsWith("http", true) }
                                ?: rs.getString(5)?.takeIf { it.startsWith("/") }
                                    ?.let { "https://image.tmdb.org/t/p/w185$it" }
                                ?: ""
                            // Unlike browseBigTitles, this fills the media_type flag: null for
                            // null or blank, false for tv, true otherwise. Results arrive most
                            // popular first.
                            add(
                                IndexedTitle(
                                    rs.getString(1) ?: "",
                                    rs.getString(2) ?: "",
                                    (rs.getString(3) ?: "").take(4),
                                    poster,
                                    rs.getDouble(6),
                                    rs.getInt(7).takeIf { it > 0 },
                                    rs.getString(8)?.takeIf { it.isNotBlank() }?.let { it != "tv" },
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /** Maps a Turkish genre name to its English equivalent; unknown names are returned unchanged. */
    internal fun genreEnglishAlias(tr: String): String = when (tr.lowercase()) {
        "aksiyon" -> "Action"
        "macera" -> "Adventure"
        "animasyon" -> "Animation"
        "komedi" -> "Comedy"
        "suç" -> "Crime"
        "belgesel" -> "Documentary"
        "dram" -> "Drama"
        "aile" -> "Family"
        "fantastik" -> "Fantasy"
        "tarih" -> "History"
        "korku" -> "Horror"
        "müzik" -> "Music"
        "gizem" -> "Mystery"
        "romantik" -> "Romance"
        "bilim kurgu", "bilim-kurgu" -> "Science Fiction"
        "tv film", "tv-film" -> "TV Movie"
        "gerilim" -> "Thriller"
        "savaş" -> "War"
        "vahşi batı", "western" -> "Western"
        else -> tr
    }

    // ---- members the callers use ----

    fun getActiveProfileId(): String = activeProfileId

    fun setActiveProfileId(id: String) {
        activeProfileId = id
    }

    /** The active profile's history, as getHistory returns it. */
    @get:JvmName("historyList")
    val history: List<Map<String, Any>> get() = getHistory()

    private fun ResultSet.toPlaylist() = PlaylistRow(
        id = getString("id"),
        name = getString("name"),
        type = getString("type"),
        url = getString("url"),
        username = getString("username"),
        password = getString("password"),
        filePath = getString("filePath"),
        isActive = getInt("isActive") == 1,
    )

    private fun ResultSet.toChannel() = ChannelRow(
        id = getString("id"),
        playlistId = getString("playlistId"),
        name = getString("name"),
        logoUrl = getString("logoUrl"),
        group = getString("group"),
        streamUrl = getString("streamUrl"),
        epgId = getString("epgId"),
    )

    private fun ResultSet.toEpg() = EpgProgrammeRow(
        channelEpgId = getString("channelEpgId"),
        startTime = getLong("startTime"),
        endTime = getLong("endTime"),
        title = getString("title"),
        description = getString("description"),
    )

    /** Creates the offline metadata index's table in [file]; existing rows stay. */
    private fun initMetadataSchema(file: File) {
        DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}").use { conn ->
            conn.createStatement().use { stmt ->
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS metadata (
                        normalized_title TEXT NOT NULL,
                        title TEXT NOT NULL DEFAULT '',
                        original_title TEXT NOT NULL DEFAULT '',
                        release_year TEXT NOT NULL DEFAULT '',
                        overview TEXT,
                        genres TEXT,
                        runtime TEXT,
                        tmdb_rating REAL NOT NULL DEFAULT 0,
                        tmdb_vote_count INTEGER NOT NULL DEFAULT 0,
                        poster_url TEXT,
                        poster_path TEXT,
                        backdrop_path TEXT,
                        cast_names TEXT,
                        director TEXT,
                        tmdb_id INTEGER NOT NULL DEFAULT 0,
                        media_type TEXT NOT NULL DEFAULT '',
                        popularity REAL NOT NULL DEFAULT 0,
                        PRIMARY KEY (normalized_title, release_year, media_type)
                    )
                """.trimIndent())
            }
        }
    }

    /** Stores fetched details of a title in the offline metadata index, replacing its earlier row. */
    fun recordMetadataIndex(
        title: String,
        dedupKey: String,
        year: String,
        plot: String,
        genre: String,
        runtime: String,
        rating: Double,
        ratingCount: Int,
        posterUrl: String,
        bannerUrl: String,
        cast: String,
        director: String,
        tmdbId: Int,
        type: String,
    ) {
        val index = metadataIndexFile() ?: return
        DriverManager.getConnection("jdbc:sqlite:${index.absolutePath}").use { conn ->
            conn.prepareStatement(
                "INSERT OR REPLACE INTO metadata (normalized_title, title, original_title, release_year, overview, genres, runtime, " +
                    "tmdb_rating, tmdb_vote_count, poster_url, backdrop_path, cast_names, director, tmdb_id, media_type) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            ).use { stmt ->
                listOf(dedupKey, title, title, year.take(4), plot, genre, runtime).forEachIndexed { i, v -> stmt.setString(i + 1, v) }
                stmt.setDouble(8, rating)
                stmt.setInt(9, ratingCount)
                listOf(posterUrl, bannerUrl, cast, director).forEachIndexed { i, v -> stmt.setString(i + 10, v) }
                stmt.setInt(14, tmdbId)
                stmt.setString(15, type)
                stmt.executeUpdate()
            }
        }
    }

    /**
     * The offline index's row for a title (and its year, when given) as column name to text;
     * empty when the title is not indexed.
     */
    fun findOfflineMetadata(title: String, year: String? = null): Map<String, String> {
        val key = UrlNormalizer.mediaDeduplicationKey(title).substringBefore('|')
        if (key.isBlank()) return emptyMap()
        val index = metadataIndexFile() ?: return emptyMap()
        val y = year?.trim()?.take(4).orEmpty()
        DriverManager.getConnection("jdbc:sqlite:${index.absolutePath}").use { conn ->
            conn.prepareStatement(
                "SELECT * FROM metadata WHERE normalized_title = ? AND (? = '' OR substr(release_year, 1, 4) = ?) " +
                    "ORDER BY tmdb_vote_count DESC LIMIT 1"
            ).use { stmt ->
                stmt.setString(1, key)
                stmt.setString(2, y)
                stmt.setString(3, y)
                stmt.executeQuery().use { rs ->
                    if (!rs.next()) return emptyMap()
                    val meta = rs.metaData
                    return (1..meta.columnCount).mapNotNull { i ->
                        rs.getString(i)?.takeIf { it.isNotBlank() }?.let { meta.getColumnName(i) to it }
                    }.toMap()
                }
            }
        }
    }

    /**
     * Marks an episode watched in the active profile; the row keeps the episode id and the series id
     * that leads its key (desktopEpisodeWatchedKey), so the series' counters count it.
     */
    fun markWatched(key: String, kind: String, title: String, episodeId: String, season: Int, episode: Int) {
        setWatched(key, title, key.substringBefore(':', ""), episodeId, true)
    }

    /** Marks an episode unwatched in the active profile, keeping its row so the newer time wins a merge. */
    fun markUnwatched(key: String) = getConnection().use { conn ->
        conn.prepareStatement(
            "INSERT INTO watched_episodes (key, profile_id, at, removed) VALUES (?, ?, ?, 1) " +
                "ON CONFLICT(key, profile_id) DO UPDATE SET at = excluded.at, removed = 1"
        ).use { stmt ->
            stmt.setString(1, key)
            stmt.setString(2, activeProfileId)
            stmt.setLong(3, System.currentTimeMillis())
            stmt.executeUpdate()
        }
    }

    /**
     * Recomputes a series' cached counters from the watched marks of the active profile and
     * stores them as "watched/episodes" under series_counters_<seriesId>.
     */
    fun updateSeriesPlaybackCountersFromDb(seriesId: String, episodeCount: Int) {
        val watched = getConnection().use { conn ->
            conn.prepareStatement(
                "SELECT COUNT(*) FROM watched_episodes WHERE series_id = ? AND profile_id = ? AND removed = 0"
            ).use { stmt ->
                stmt.setString(1, seriesId)
                stmt.setString(2, activeProfileId)
                stmt.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
            }
        }
        setSetting("series_counters_$seriesId", "$watched/$episodeCount")
    }
}

/** An episode's watched key: its series id, then its episode id. */
fun desktopEpisodeWatchedKey(seriesId: String, episodeId: String): String = "$seriesId:$episodeId"
