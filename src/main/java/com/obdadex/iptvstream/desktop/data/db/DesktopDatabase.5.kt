/*
 * Wraps JDBC access to the playlists, desktop_channels and catalog_cache tables for the desktop
 * client. Every public method gets a connection from getConnection and closes it with use, so no
 * state is held between calls. replacePlaylistChannels writes channel rows, and loadM3uChannels
 * reads them back as maps keyed like Xtream stream entries. Writes that span several statements
 * turn autocommit off, then commit or roll back, and always restore autocommit in finally.
 * deletePlaylist reads the playlist's source fields before deleting it, so the catalog cache can
 * still be purged by URL.
 */
package com.obdadex.iptvstream.desktop.data.db

import androidx.compose.runtime.internal.StabilityInferred
import com.obdadex.iptvstream.desktop.data.remote.DesktopM3uChannel
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import java.sql.Connection

@StabilityInferred(parameters = 0)
class DesktopDatabase {
    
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
}
