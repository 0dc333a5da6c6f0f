/*
 * Stores playlists, their M3U channels and cached catalog payloads in a SQL database reached
 * through getConnection. Every method opens its own connection and closes it with use.
 * saveM3uPlaylist and insertCloudPlaylist write playlist rows inside manual transactions.
 * loadActiveM3uChannels reads back the channels of the playlist flagged active, reshaped into
 * string-keyed maps. Catalog data is kept as one Gson-serialized JSON array per playlist and kind:
 * putCatalogRows writes it, getCatalogRows reads it, clearCatalogRows deletes it, and the two
 * timestamp queries expose the catalog's cache time next to the playlist's own updatedAt.
 */
package com.obdadex.iptvstream.desktop.data.db

import com.google.gson.Gson
import com.obdadex.iptvstream.desktop.data.remote.DesktopM3uChannel
import java.util.UUID

class DesktopDatabase {

    private val catalogGson = Gson()
    /**
     * The anonymous TypeToken keeps the generic List<Map<String, Any>> type, which erasure would
     * otherwise lose, so Gson can deserialize into it; it is built once and reused by
     * getCatalogRows.
     */
    private val catalogListType = object : com.google.gson.reflect.TypeToken<List<Map<String, Any>>>() {}.type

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

}
