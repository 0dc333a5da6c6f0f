package com.obdadex.iptvstream.desktop.data.db

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class DesktopDatabase(
    private val dbPath: String = System.getProperty("user.home", "") + "/.iptvstream/iptvstream.db"
) {
    /**
     * Lifetime used by initTables to purge both fetch caches, so it must hold its value before
     * initTables runs.
     */
    private val cacheTtlMs: Long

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
}
