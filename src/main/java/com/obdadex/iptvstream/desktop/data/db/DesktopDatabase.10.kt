/*
 * Persists a desktop app's local data in SQL tables: a key-value catalog cache with age-based
 * expiry, per-profile watch history with deletion tombstones, and user profiles with soft removal.
 * Each method opens its own connection through getConnection(), runs one or two statements and
 * closes everything through use blocks, so no connection or statement is held between calls.
 * History reads and deletes are scoped by the shared activeProfileId field, while cache and
 * profile methods ignore it. Integer-returning writers pass back the affected-row count of their
 * last statement.
 */
package com.obdadex.iptvstream.desktop.data.db

import androidx.compose.runtime.internal.StabilityInferred

/**
 * JDBC-backed (SQLite) local store for the desktop app.
 */
@StabilityInferred(parameters = 0)
class DesktopDatabase {

    /**
     * Profile that all history queries and tombstones are scoped to; volatile so a change made on
     * one thread is seen by the next query on another.
     */
    @Volatile private var activeProfileId: String = ""
    /**
     * Maximum age in milliseconds that getCatalogCache accepts, compared against now minus
     * fetched_at.
     */
    private val cacheTtlMs: Long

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
    fun profiles(includingRemoved: Boolean = false): List<DesktopProfile> = getConnection().use { conn ->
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
}
