/*
 * Checks that history, favourites and watched marks changed on one device reach the account and
 * then a second device of the same account. Each test gets two signed-in (database, client) pairs
 * from devices() and acts on the first. It then uses eventually to wait until the background push
 * shows on the account, calls syncProfileData on the second device, and checks that device's local
 * rows. The account server and the accountApiUrl property are set while the instance is built,
 * before any client exists. tearDown clears the bridge's client, stops the server and deletes
 * every temp directory listed in dirs.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import com.obdadex.iptvstream.desktop.account.DesktopAccountBridge
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.account.pushWatchedRequest
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.db.desktopEpisodeWatchedKey
import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import com.obdadex.iptvstream.stubs.AccountStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** HISTORY, FAVORITES and the watched marks against the account's stand-in: what they change locally and on the account. */
class DesktopLibraryTest {
    /**
     * Started as the instance is built, so its baseUrl is ready when init copies it into the
     * system property.
     */
    private val server = AccountStandIn().start()
    /**
     * Every temp directory made by devices(), collected so tearDown can delete them all.
     */
    private val dirs = mutableListOf<File>()

    init {
        // Set before devices() builds any DesktopAccountClient, so every client made in a test
        // talks to this test's server.
        System.setProperty("accountApiUrl", server.baseUrl)
    }

    /** Two signed-in devices of one account; the screens' pushes go from the first, as main() hands its client to the bridge. */
    private fun devices(): List<Pair<DesktopDatabase, DesktopAccountClient>> = runBlocking {
        // Two independent databases, each in its own temp directory and paired with a client
        // restored from it.
        val pair = List(2) {
            val db = DesktopDatabase(Files.createTempDirectory("library").toFile().also { dirs += it })
            db to DesktopAccountClient(db).also { it.restore() }
        }
        // Only the first pair registers (i == 0); the second logs in to the account just made, so
        // the order of this loop matters.
        pair.forEachIndexed { i, (_, client) -> client.loginDetailed("alice", "secret1", register = i == 0) }
        // From here on, background pushes from the screens' helpers go out through the first
        // device's client; the second device only pulls.
        DesktopAccountBridge.client = pair[0].second
        pair
    }

    @AfterTest
    fun tearDown() {
        // The bridge's client is shared state, so it is reset here to keep one test's client out
        // of the next.
        DesktopAccountBridge.client = null
        server.stop()
        dirs.forEach { it.deleteRecursively() }
    }

    /** Reads [read] until [done] holds (the bridge pushes in the background), for at most 5 s. */
    private suspend fun <T> eventually(read: suspend () -> T, done: (T) -> Boolean): T {
        // 100 tries with 50 ms between them make the 5 s. After the last try one more read is
        // returned unchecked, so the caller's assertion fails on that value.
        repeat(100) { read().let { if (done(it)) return it }; delay(50) }
        return read()
    }

    @Test
    fun `the player's history goes up, one entry is removed locally and on the account, then clear all empties both`() = runBlocking {
        // a and b are each a (database, client) pair; a is the one the bridge pushes from.
        val (a, b) = devices()
        val film = "http://p.test/movie/u/p/7.mp4"
        val episode = "http://p.test/series/u/p/3012.mkv"
        // Position and length in milliseconds, e.g. 5 000 of 90 000; the last argument is the
        // item's id.
        a.first.recordHistory("video", "Film", "", film, 5_000, 90_000, "7")
        a.first.recordHistory("episode", "S01 · E02", "", episode, 60_000, 1_500_000, "301")
        // Recording is local only; each url is pushed explicitly, and the push lands later, hence
        // the wait below for both entries.
        listOf(film, episode).forEach { pushRecordedHistory(a.first, it) }
        assertEquals(2, eventually({ a.second.cloudHistory() }) { it.size == 2 }.size)

        // The local id is read from the film's row and passed as text alongside its url.
        removeHistoryEverywhere(a.first, a.first.history.single { it["direct_url"] == film }["id"].toString(), film)
        assertEquals(listOf(episode), a.first.history.map { it["direct_url"] })
        // No wait here, so the removal must be on the account when removeHistoryEverywhere
        // returns. The account keeps the entry as a tombstone (removed = true) rather than
        // dropping it.
        assertTrue(a.second.cloudHistory().single { it.url == film }.removed)
        // The second device pulls the tombstone and drops the film from its own history.
        syncProfileData(b.second, "", b.first)
        assertEquals(listOf(episode), b.first.history.map { it["direct_url"] })

        // The Result's value is 1 because only the episode is left locally when clear runs.
        assertEquals(1, clearHistoryEverywhere(a.first).getOrThrow())
        // Waits until every account entry is a tombstone.
        assertTrue(eventually({ a.second.cloudHistory() }) { it.all { e -> e.removed } }.all { it.removed })
        // Syncing the first device afterwards must leave its history empty, so tombstones never
        // bring rows back.
        syncProfileData(a.second, "", a.first)
        assertTrue(a.first.history.isEmpty())
    }

    @Test
    fun `an episode's favourite is its series, and removing it from FAVORITES reaches the other device`() = runBlocking {
        val (a, b) = devices()
        val (url, title, logo) = seriesFavorite(mapOf("series_id" to 301.0, "name" to "The Twilight Zone"))!!
        assertEquals("series://301", url)
        // The toggle returns true when the item is now a favourite.
        assertTrue(toggleFavoriteEverywhere(a.first, url, "series", title, logo).getOrThrow())
        // On the account, the favourite is keyed "series:301".
        eventually({ a.second.cloudFavorites() }) { it.any { f -> f.k == "series:301" } }
        syncProfileData(b.second, "", b.first)
        assertTrue(b.first.isFavorite(url))

        removeFavoriteEverywhere(a.first, url, title, logo)
        assertFalse(a.first.isFavorite(url))
        // single() shows the account still holds exactly one entry for it, now marked removed.
        eventually({ a.second.cloudFavorites() }) { it.single().removed }
        syncProfileData(b.second, "", b.first)
        assertFalse(b.first.isFavorite(url))
    }

    @Test
    fun `an episode marked and unmarked moves its series counter, and the second device pulls both`() = runBlocking {
        val (a, b) = devices()
        // The series as SERIES holds it, with a Double id like the favourites test.
        val series = mutableStateOf<Map<String, Any?>?>(mapOf("series_id" to 301.0, "name" to "The Twilight Zone"))
        // Two episodes in season "1", numbered 1 and 2, so the series counter has a total of 2.
        val episodes = listOf("3011", "3012").mapIndexed { i, id ->
            DesktopEpisodePlayback(id, "S01 · E0${i + 1}", "http://p.test/series/u/p/$id.mkv", "1", i + 1)
        }
        // Each episode's raw record holds only its id.
        val raw = episodes.associate { it.id to mapOf<String, Any?>("id" to it.id) }
        // Bumped by a toggle so the screen redraws; a single toggle takes it from 0 to 1.
        val revision = mutableIntStateOf(0)
        // The row as SERIES draws it, with the marks read again as the screen does after a toggle.
        fun toggle() = desktopEpisodeCard(episodes[0], series, raw, loadDesktopEpisodeMarks(a.first), desktopAppStrings(), a.first,
            this, ColorPainter(Color.Gray), revision).toggleWatched()
        val key = desktopEpisodeWatchedKey("301", "3011")

        // toggleWatched returns a Job; join waits for the local mark and counter update.
        toggle().join()
        // "1/2" means one of the two episodes is watched.
        assertEquals("1/2" to 1, a.first.getSetting("series_counters_301") to revision.intValue)
        eventually({ a.second.cloudWatched() }) { it.any { w -> w.key == key } }
        syncProfileData(b.second, "", b.first)
        assertEquals(setOf(key), b.first.watchedKeys())

        toggle().join()
        // Unmarking takes the counter back to "0/2".
        assertEquals("0/2", a.first.getSetting("series_counters_301"))
        // single() shows one account entry for the episode, now a tombstone.
        eventually({ a.second.cloudWatched() }) { it.single().removed }
        syncProfileData(b.second, "", b.first)
        assertTrue(b.first.watchedKeys().isEmpty())

        // The list push carries a tombstone as one.
        assertTrue(pushWatchedRequest(listOf(DesktopAccountClient.CloudWatchedEntry("301:3012", removed = true)), a.second, ""))
        // The account now holds two tombstones: the unmarked episode and the one pushed directly.
        assertEquals(setOf(key to true, "301:3012" to true), a.second.cloudWatched().map { it.key to it.removed }.toSet())
    }
}
