/*
 * Wraps a SQL database for the desktop app: per-profile watch history, favorites and track
 * choices, plus a TMDB response cache, a catalog cache and a rating cache. Every method opens its
 * own connection through getConnection and closes it with use, so no statement or result set
 * outlives a call. Profile-scoped queries bind activeProfileId at call time, so changing it
 * affects only the next query. Writes to tmdb_cache trigger a throttled eviction pass that trims
 * both cache tables by age and then by size.
 */
package com.obdadex.iptvstream.desktop.data.db

class DesktopDatabase {

    /**
     * Read on every profile-scoped query; volatile so a switch made on another thread is seen by
     * the next call.
     */
    @Volatile private var activeProfileId: String
    /**
     * Shared age limit for both cache tables, used by eviction and by the read-time check in
     * getTmdbCache.
     */
    private val cacheTtlMs: Long
    private val cacheEvictIntervalMs: Long
    /**
     * Maximum summed payload length kept in tmdb_cache after eviction; the row-count fallback
     * replaces it only when the windowed delete throws.
     */
    private val tmdbCacheByteBudget: Long
    private val catalogCacheByteBudget: Long
    private val tmdbCacheMaxRowsFallback: Int
    private val catalogCacheMaxRowsFallback: Int

    private val gson = com.google.gson.Gson()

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

    // Time of the last cache eviction; eviction runs at most once per cacheEvictIntervalMs.
    @Volatile private var lastCacheEvictAt = 0L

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

}
