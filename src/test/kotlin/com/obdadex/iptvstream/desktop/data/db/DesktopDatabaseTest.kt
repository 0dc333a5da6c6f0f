/*
 * Exercises DesktopDatabase against a temporary directory, reaching past its API with raw JDBC
 * where a test has to force state such as row age or the active flag. The tests cover playlist
 * activation, profile-scoped favourites, history and custom lists, history tombstones, cache
 * expiry and eviction, the offline metadata index and watched marks. They also check that writes
 * are visible to a second DesktopDatabase opened on the same directory. The directory and database
 * are fields created with the instance, and cleanUp deletes the directory after each test.
 */
package com.obdadex.iptvstream.desktop.data.db

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DesktopDatabaseTest {
    /**
     * Each instance's database lives here; cleanUp removes it, including what a second
     * DesktopDatabase opened on the same directory wrote.
     */
    private val dir: File = Files.createTempDirectory("iptvdb").toFile()
    private val db = DesktopDatabase(dir)

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /**
     * Backdates a cache row by setting fetched_at to now minus ageMs for the given cache_key, so
     * expiry can be tested without waiting; the table name is spliced into the SQL, so it must be
     * a literal table that has both columns.
     */
    private fun ageRow(table: String, key: String, ageMs: Long) = db.getConnection().use { conn ->
        conn.prepareStatement("UPDATE $table SET fetched_at = ? WHERE cache_key = ?").use {
            it.setLong(1, System.currentTimeMillis() - ageMs)
            it.setString(2, key)
            it.executeUpdate()
        }
    }

    @Test
    fun `the first playlist found becomes active and a get php m3u reads as xtream`() {
        db.insertCloudPlaylist("p1", "Home", "M3U_URL", "http://p.test:8080/get.php?username=u&password=pw&type=m3u", "", "")
        db.insertCloudPlaylist("p2", "Other", "XTREAM", "http://q.test", "a", "b")
        // Clears the active flag on every playlist, so getOrActivatePlaylist finds no active row
        // and must pick one itself; p1, the first inserted, is expected.
        db.getConnection().use { it.createStatement().executeUpdate("UPDATE playlists SET isActive = 0") }

        assertEquals("p1" to "Home", db.getOrActivatePlaylist())
        assertEquals(DesktopPlaylistSource("XTREAM", "http://p.test:8080", "u", "pw"), db.getActivePlaylistSource())
        // Sorting by id lines the flags up as p1, p2: only the chosen playlist is marked active.
        assertEquals(listOf(true, false), db.getAllPlaylists().sortedBy { it.id }.map { it.isActive })
    }

    @Test
    fun `favourites and history belong to the active profile`() {
        db.setActiveProfileId("kid")
        assertTrue(db.toggleFavorite("http://s/1.ts", "live", "One", ""))
        db.recordHistory("video", "Film", "", "http://s/film.mp4", 1_000, 9_000, "42")
        // Under another profile id the kid's favourite and history are not visible at all.
        db.setActiveProfileId("adult")
        assertTrue(db.getFavorites().isEmpty())
        assertTrue(db.history.isEmpty())
        db.setActiveProfileId("kid")
        assertTrue(db.isFavorite("http://s/1.ts"))
        // A history row may carry its URL under direct_url or streamUrl, so either key is
        // accepted.
        assertEquals(listOf("http://s/film.mp4"), db.history.map { it["direct_url"] ?: it["streamUrl"] })
        // toggleFavorite returns true when it adds and false when it removes.
        assertFalse(db.toggleFavorite("http://s/1.ts", "live", "One", ""))
        assertFalse(db.isFavorite("http://s/1.ts"))
    }

    @Test
    fun `a history tombstone holds back an older remote entry until the item is watched again`() {
        db.setActiveProfileId("p")
        // The tombstone at 5,000 ms is newer than the remote entry's timestamp of 4,000, so the
        // upsert below stays hidden.
        db.applyRemoteHistoryDelete("http://s/ep.mkv", "p", deletedAt = 5_000)
        db.upsertRemoteHistory("Ep", "", "http://s/ep.mkv", "episode", 10, 100, timestamp = 4_000, profileId = "p")
        assertTrue(db.history.isEmpty())
        // A local watch after the tombstone brings the item back as a single history row.
        db.recordHistory("episode", "Ep", "", "http://s/ep.mkv", 20, 100)
        assertEquals(1, db.history.size)
    }

    @Test
    fun `cache entries expire after their time to live and old ones are evicted`() {
        db.putTmdbCache("fresh", """{"title":"A"}""")
        assertEquals("A", db.getTmdbCache("fresh")?.get("title"))
        // 31 days is 2,678,400,000 ms, more than Int.MAX_VALUE, so the 31L keeps the product in
        // Long; the TMDB entry then reads as expired.
        ageRow("tmdb_cache", "fresh", 31L * 24 * 60 * 60 * 1000)
        assertNull(db.getTmdbCache("fresh"))

        db.putCatalogCache("old", "[1]")
        ageRow("catalog_cache", "old", 31L * 24 * 60 * 60 * 1000)
        // The aged catalog row still has a readable fetched_at, yet getCatalogCache returns null:
        // expiry hides a row before any eviction removes it.
        assertNotNullFetched("old")
        assertNull(db.getCatalogCache("old"))

        // A fresh database evicts expired rows on its first cache write.
        db.putCatalogCache("stale", "[2]")
        ageRow("catalog_cache", "stale", 40L * 24 * 60 * 60 * 1000)
        // A second DesktopDatabase on the same directory makes its first cache write, which evicts
        // the 40-day-old row, so db no longer finds it.
        DesktopDatabase(dir).putTmdbCache("other", "{}")
        assertNull(db.getCatalogCacheFetchedAt("stale"))
    }

    private fun assertNotNullFetched(key: String) = assertTrue(db.getCatalogCacheFetchedAt(key) != null)

    @Test
    fun `the metadata index finds a title by its name and year`() {
        db.recordMetadataIndex("The Movie", "the movie", "2019-05-01", "Plot", "Drama, Crime", "120", 7.5, 900,
            "http://img/p.jpg", "/b.jpg", "A, B", "Dir", 77, "movie")
        db.recordMetadataIndex("The Movie", "the movie", "1990", "Old plot", "Horror", "90", 6.0, 300,
            "", "", "", "", 78, "movie")

        // A name with a trailing quality tag and year 2019 is expected to match the row dated
        // 2019-05-01 rather than the 1990 row with the same normalized title.
        assertEquals("Drama, Crime", db.findOfflineMetadata("The Movie 1080p", "2019")["genres"])
        assertEquals("Horror", db.findOfflineMetadata("the movie", "1990")["genres"])
        assertTrue(db.findOfflineMetadata("Unknown").isEmpty())
        // Both rows share the normalized title, so the partial search returns both TMDB ids.
        assertEquals(listOf(77, 78), db.searchMetadataTitles("movie").map { it.tmdbId }.sorted())
        // A lower-case fragment of the director's name matches; with directorOnly only the first
        // row, whose director is set, is returned.
        assertEquals(listOf("The Movie"), db.findByPerson("dir", directorOnly = true).map { it.title })
    }

    @Test
    fun `watched marks toggle and an older remote mark does not win`() {
        db.markWatched("s1:e1", "series_episode", "Ep 1", "e1", 1, 1)
        assertEquals(setOf("s1:e1"), db.watchedKeys())
        // markUnwatched keeps the row, as hasWatchedRow shows, so the remote mark below is
        // compared against it; at = 1 is older and does not bring back the watched state.
        db.markUnwatched("s1:e1")
        assertTrue(db.watchedKeys().isEmpty())
        assertTrue(db.hasWatchedRow("s1:e1"))
        db.mergeRemoteWatched("s1:e1", "Ep 1", "s1", "e1", removed = false, at = 1, profileId = "")
        assertTrue(db.watchedKeys().isEmpty())
    }

    @Test
    fun `custom list membership follows the list's items and profile`() {
        db.setActiveProfileId("p")
        // An empty id creates a new list and returns its id.
        val id = db.upsertCustomList("", "News")
        db.setCustomListItems(id, listOf(mapOf("url" to "http://s/1.ts", "name" to "One"), mapOf("url" to "http://s/2.ts", "name" to "Two")))
        assertEquals(setOf("http://s/1.ts", "http://s/2.ts"), db.customListMembership()[id]?.toSet())
        db.setActiveProfileId("q")
        // Membership is scoped to the profile that is active when it is queried.
        assertTrue(db.customListMembership().isEmpty())
    }

    @Test
    fun `pooled connections commit their writes after a rating cache write`() {
        // Nine rating writes, then nine settings; a second instance on the same directory must
        // read every value, so each write has to be committed and not left pending on a pooled
        // connection.
        repeat(9) { db.putRatingCache(mapOf("k$it" to DesktopDatabase.CachedRating(7.0, 10, "2020", "Drama", 1L))) }
        repeat(9) { db.setSetting("key$it", "v$it") }
        val other = DesktopDatabase(dir)
        assertEquals((0 until 9).map { "v$it" }, (0 until 9).map { other.getSetting("key$it") })
        assertEquals(9, other.loadRatingCache().size)
    }
}
