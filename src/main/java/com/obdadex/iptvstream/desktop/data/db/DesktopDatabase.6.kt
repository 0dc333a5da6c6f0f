/*
 * Stores per-profile favorites and custom channel lists in SQL tables through prepared statements,
 * with each method working inside connection.use so the connection is closed when its block
 * returns. Reads for the active profile filter by activeProfileId and turn rows into string-keyed
 * maps shaped like stream entries (name, stream_icon, direct_url). Local edits go through
 * toggleFavorite and removeFavorite. upsertRemoteFavorite and favoritesForSync take an explicit
 * profile id for exchanging favorites with another store. Changing activeProfileId switches which
 * rows every other call sees.
 */
package com.obdadex.iptvstream.desktop.data.db

import java.util.UUID

class DesktopDatabase {
    // Profile whose favorites and custom lists are read and written.
    @Volatile
    private var activeProfileId: String = ""

    /**
     * limitClause is inserted after ORDER BY as raw SQL text, so passing "LIMIT 20" yields the 20
     * newest favorites. rowid DESC puts the most recently inserted row first. A null logo becomes
     * an empty string.
     */
    private fun favoritesRows(limitClause: String): List<Map<String, Any?>> =
        connection.use { c ->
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
        connection.use { c ->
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
        type: String,
        title: String,
        logo: String
    ): Boolean =
        connection.use { c ->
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
                ps.setString(2, activePlaylistId ?: "")
                ps.setString(3, type)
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
        connection.use { c ->
            c.prepareStatement("SELECT at FROM favorites WHERE streamUrl = ? AND profile_id = ? LIMIT 1").use { ps ->
                ps.setString(1, streamUrl); ps.setString(2, activeProfileId)
                ps.executeQuery().use { if (it.next()) it.getLong(1) else 0L }
            }
        }


    fun removeFavorite(streamUrl: String) {
        // Unlike toggleFavorite, this deletes every matching row, duplicates included.
        connection.use { c -> c.prepareStatement("DELETE FROM favorites WHERE streamUrl = ? AND profile_id = ?").use { ps -> ps.setString(1, streamUrl); ps.setString(2, activeProfileId); ps.executeUpdate() } }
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
        connection.use { c ->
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
                ps.setString(2, activePlaylistId ?: "")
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
        connection.use { c ->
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
        connection.use { c ->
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
        connection.use { c ->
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

}
