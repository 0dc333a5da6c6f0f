/*
 * Stores custom channel lists and watch history in an SQL database, scoped to a profile id. Every
 * method opens its own connection through getConnection and closes it with use, so methods share
 * no connection state. Most methods read activeProfileId at call time. Custom lists are rows in
 * channel_lists, and their entries are rows in channel_list_items keyed by list_id. The sync
 * methods export these rows as maps, and the remote upsert writes them back. Watch history keeps
 * one row per stream URL per profile, which later plays update.
 */
package com.obdadex.iptvstream.desktop.data.db

import java.util.UUID

/**
 * Methods without a profile parameter act on the profile held in activeProfileId.
 */
class DesktopDatabase {

    /**
     * Marked volatile so that a profile switch made on one thread is seen by queries running on
     * another.
     */
    @Volatile
    private var activeProfileId: String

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
    fun recordHistory(type: String, title: String, logo: String, streamUrl: String, positionMs: Long, durationMs: Long, contentId: String = "") {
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

}
