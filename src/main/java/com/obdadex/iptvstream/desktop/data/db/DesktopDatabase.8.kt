/*
 * Keeps per-profile watch history, remote deletion tombstones and watched-episode flags in a SQL
 * database reached through getConnection, and each method opens and closes its own connection.
 * Remote sync comes in through applyRemoteHistoryDelete, upsertRemoteHistory and
 * mergeRemoteWatched, which settle conflicts by comparing timestamps. Local calls bind the shared
 * activeProfileId instead. getHistory reads through historySelect and historyRow, so tombstoned
 * stream URLs stay hidden even when their rows are written again. Unwatching an episode never
 * deletes its row; it writes removed = 1 so that row's newer `at` can still win a merge.
 */
package com.obdadex.iptvstream.desktop.data.db

import java.sql.ResultSet
import java.util.UUID

class DesktopDatabase {
    /**
     * Volatile so a profile switch made on one thread is seen by queries on another. watchedKeys,
     * hasWatchedRow, setWatched and getHistory read it when they bind their parameters.
     */
    @Volatile
    private var activeProfileId: String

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
}
