/*
 * Tests HOME's row builder, resuming an episode from history, the click actions for history
 * entries and the parental guard in DesktopAppState. The server's catalogue gains an "Adult"
 * category holding a plainly named channel, "Late Night", so any block on it can only come from
 * its category. Each test builds the app state on the runBlocking scope and loads the catalogue
 * first. Playback and navigation results then appear in the shared DesktopPlayerState and the
 * screen state.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.profiles.DesktopPins
import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import com.obdadex.iptvstream.stubs.ProviderStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** HOME's jobs against the provider's stand-in: its rows, the ways in from history entries and the parental guard. */
class DesktopHomeTest {
    private val dir: File = Files.createTempDirectory("home").toFile()
    private val provider = ProviderStandIn(catalogue = lockedCatalogue()).start()
    private val db = DesktopDatabase(File(dir, "app"))
    private val strings = desktopAppStrings()
    private val player = DesktopPlayerState()
    private val screen = mutableStateOf(DesktopScreen.HOME)
    /**
     * A getter, so it reads the server's current base URL on each use.
     */
    private val base get() = provider.baseUrl

    /** The stand-in's catalogue plus an "Adult" live category with one channel of a plain name. */
    private fun lockedCatalogue(): File {
        val json = JsonParser.parseString(File("stubs/com/obdadex/iptvstream/stubs/provider-catalogue.json").readText()).asJsonObject
        // Id 9 matches the new channel's "category":9.
        json.getAsJsonArray("live_categories").add(JsonObject().apply { addProperty("id", 9); addProperty("name", "Adult") })
        json.getAsJsonArray("live").add(JsonParser.parseString(
            """{"id":109,"num":9,"name":"Late Night","category":9,"epg_id":"late.night","archive_days":0,"shows":["Late Show"]}"""))
        return File(dir, "catalogue.json").apply { writeText(json.toString()) }
    }

    @AfterTest
    fun tearDown() {
        provider.stop()
        DesktopXtreamClient.invalidateCatalogCaches()
        dir.deleteRecursively()
    }

    /** The app state with the stand-in source's catalogue loaded, as the program loads it at start. */
    private suspend fun loadedApp(scope: CoroutineScope) = DesktopAppState(db, scope).apply {
        // The playlist is saved under "Demo", the name loadHomeCatalog is given next.
        db.saveXtreamPlaylist("Demo", provider.baseUrl, "demo", "demo")
        loadHomeCatalog("Demo")
    }

    @Test
    fun `home rows come from the history and the stand-in source, without channels of a restricted category`() = runBlocking {
        val app = loadedApp(this)
        // Metropolis is recorded with nonzero numbers and the live entry with zeros; only
        // Metropolis shows in resume.
        db.recordHistory("video", "Metropolis", "", "$base/movie/demo/demo/201.mp4", 600_000, 9_000_000)
        db.recordHistory("live", "Demo News", "", "$base/live/demo/demo/101.ts", 0, 0)
        db.setSetting("parentalEnabled", "true")
        // The setting and the parentalLocked flag are both on, so restricted categories are
        // dropped.
        val rows = loadDesktopHomeRows(db, app.homeCatalog.value, parentalLocked = true)
        assertEquals(listOf("Metropolis"), rows.resume.map { it["name"] })
        assertEquals("Demo News", rows.lastLive?.get("name"))
        assertEquals(listOf("The Twilight Zone", "Star Trek"), rows.forYou.map { it["name"] })
        // "Late Night" is missing because its category is "Adult".
        assertEquals(listOf("Demo News", "Demo Weather", "Demo Sports", "Demo Arena", "Demo Hits"), rows.liveChannels.map { it["name"] })
        assertEquals("$base/live/demo/demo/101.ts", rows.liveChannels.first()["direct_url"])
    }

    @Test
    fun `a continue-watching episode resumes with its series queued at that episode`() = runBlocking {
        val app = loadedApp(this)
        val url = "$base/series/demo/demo/3012.mkv"
        // seriesId "301" links the history entry to its series.
        db.recordHistory("episode", "S01 · E02 · One for the Angels", "", url, 300_000, 1_500_000, seriesId = "301")
        val entry = loadDesktopHomeRows(db, app.homeCatalog.value, false).resume.single()
        // Each player state holder is passed in and written by the call.
        playHistoryEpisodeParental(false, entry, DesktopScreen.HOME, app.homeCatalog, db, app.parentalPin, this, player.returnScreen,
            player.isLive, player.episodeQueue, player.episodeIndex, player.title, player.logo, player.series, player.season,
            player.variants, player.variantIndex, app.pendingSeries, player.startPositionMs, player.streamUrl, screen, app.pendingParentalPlay)
        assertEquals(DesktopScreen.PLAYER, screen.value)
        assertEquals(url, player.streamUrl.value)
        // The series queue holds five episodes, and index 1 is the second one, E02.
        assertEquals(5, player.episodeQueue.value.size)
        assertEquals(1, player.episodeIndex.intValue)
        assertEquals("The Twilight Zone", player.series.value?.get("name"))
        assertEquals(DesktopScreen.HOME, player.returnScreen.value)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun `history entries take their ways in - a live one to the player, a movie and a titled episode to their details`() = runBlocking {
        val app = loadedApp(this)
        // Builds the action from a series opener, a no-op, a guarded play, the entry's name, a
        // movie opener and views of the catalogue's two lists, then invokes it at once.
        fun click(entry: Map<String, Any>) = EntryClickAction(entry, { app.openSeries(it, screen) }, {},
            { name, url, live, logo -> app.guard(null, url, name, "") { player.play(url, name, logo, live, DesktopScreen.HOME, screen) } },
            entry["name"].toString(), { app.openMovie(it, screen) },
            derivedStateOf { app.homeCatalog.value.second as List<Map<String, Any>> },
            derivedStateOf { app.homeCatalog.value.first as List<Map<String, Any>> })()
        click(mapOf("type" to "live", "name" to "Demo News", "direct_url" to "$base/live/demo/demo/101.ts", "contentId" to ""))
        // A live entry passes the guard and plays as live.
        assertEquals("$base/live/demo/demo/101.ts" to true, player.streamUrl.value to player.isLive.value)
        assertEquals(DesktopScreen.PLAYER, screen.value)
        click(mapOf("type" to "video", "name" to "Metropolis", "direct_url" to "$base/movie/demo/demo/201.mp4", "contentId" to ""))
        // A movie is not played; it becomes pendingMovie and the screen switches to MOVIES.
        assertEquals("Metropolis" to DesktopScreen.MOVIES, app.pendingMovie.value?.get("name") to screen.value)
        click(mapOf("type" to "episode", "name" to "The Twilight Zone \u2022 S01E02", "direct_url" to "", "contentId" to ""))
        // An episode with no URL opens its series: pendingSeries is set and the screen switches to
        // SERIES.
        assertEquals("The Twilight Zone" to DesktopScreen.SERIES, app.pendingSeries.value?.get("name") to screen.value)
    }

    @Test
    fun `the parental guard plays with the lock off, holds a locked play for the PIN and releases it on the right PIN only`() = runBlocking {
        val app = loadedApp(this)
        var plays = 0
        suspend fun request(item: Map<String, Any?>?, url: String, title: String) {
            app.guard(item, url, title, "") { plays++ }
            // The guard can launch child coroutines on this scope, and joining them settles each
            // play or hold before the asserts.
            coroutineContext[Job]!!.children.forEach { it.join() }
        }
        val lateNight = "$base/live/demo/demo/109.ts"
        // With the lock off, Late Night plays, so plays is 1.
        request(null, lateNight, "Late Night")
        db.setSetting("parentalEnabled", "true")
        request(null, lateNight, "Late Night")
        // With the lock on but no PIN set, Late Night is neither played nor held.
        assertEquals(1, plays)
        assertNull(app.pendingParentalPlay.value)
        // The hashed PIN is kept both in the app state and in the settings.
        app.parentalPin.value = DesktopPins.hashPin("4321").also { db.setSetting("parentalPin", it) }
        request(null, "$base/live/demo/demo/101.ts", "Demo News")
        request(null, lateNight, "Late Night")
        assertEquals(2, plays)
        // Demo News plays, making 2, while Late Night is held for the PIN.
        assertNotNull(app.pendingParentalPlay.value)
        // A wrong PIN returns the wrong-PIN text and runs nothing.
        assertEquals(strings.profileWrongPin, app.answerParentalPin("1111", strings))
        // The right PIN returns an empty string and runs the held play, making 3.
        assertEquals("", app.answerParentalPin("4321", strings))
        assertEquals(3, plays)
        // A movie in a restricted category is held by its category's name; five wrong PINs then block even the right one.
        request(mapOf("name" to "Quiet Evening", "category_name" to "Adult Cinema"), "$base/movie/demo/demo/205.mp4", "Quiet Evening")
        assertTrue(app.pendingParentalPlay.value != null)
        repeat(4) { app.answerParentalPin("0000", strings) }
        // Four wrong PINs and then a fifth: the fifth returns the wait message with 30.
        assertEquals(strings.pinAttemptsWaitFmt.format(30), app.answerParentalPin("0000", strings))
        // During the wait even the right PIN is refused, so the held movie never plays.
        assertEquals(strings.pinAttemptsWaitFmt.format(30), app.answerParentalPin("4321", strings))
        assertEquals(3, plays)
    }
}
