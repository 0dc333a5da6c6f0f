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
package com.obdadex.iptvstream.desktop.data.db

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.util.Locale
import java.util.UUID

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
class DesktopDatabase {
    /**
     * Single connection to the main database, used by every non-metadata method; transactions
     * toggle its autoCommit flag, so that setting is shared by everything using the connection at
     * that moment.
     */
    val connection: Connection

    init {
        // Loads the SQLite JDBC driver class so DriverManager can resolve jdbc:sqlite URLs, both
        // here and in the metadata methods.
        Class.forName("org.sqlite.JDBC")
        val path = File(DesktopPaths.dataDir(), "iptv_stream.db").absolutePath
        connection = DriverManager.getConnection("jdbc:sqlite:$path")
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
    fun getAllPlaylists(): List<PlaylistRow> = connection.createStatement()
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
        connection.use { conn ->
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
    fun deletePlaylist(playlistId: String) {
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
    fun isFavorite(channelId: String): Boolean = connection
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
    fun removeFavorite(channelId: String) {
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
        val p1 = prefix.replace("%", "").replace("_", "")

        val patternWithTr = p1.replace("[ci]*".toRegex(RegexOption.IGNORE_CASE)) { match ->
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

        val p1 = prefix.replace("%", "").replace("_", "")

        val patternWithTr = p1.replace("[ci]*".toRegex(RegexOption.IGNORE_CASE)) { match ->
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
}
