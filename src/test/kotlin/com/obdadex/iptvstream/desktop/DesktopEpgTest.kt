/*
 * Tests the guide, catch-up links, reminders and custom lists. load runs loadLiveTvCatalog, which
 * fills creds and streams, and then indexes channels by name. Catch-up and short-EPG calls read
 * creds.value, so load has to run before them. Reminders go through the database and the shared
 * DesktopCatchup.firedReminder state. Lists are kept in the database and synced to an
 * AccountStandIn account.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.mutableStateOf
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.catchup.DesktopCatchup
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.db.DesktopProfile
import com.obdadex.iptvstream.desktop.data.remote.DesktopM3uClient
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.epg.DesktopEpgManager
import com.obdadex.iptvstream.desktop.epg.EpgProgram
import com.obdadex.iptvstream.desktop.epg.epgDayPrograms
import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import com.obdadex.iptvstream.stubs.AccountStandIn
import com.obdadex.iptvstream.stubs.ProviderStandIn
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The guide, catch-up, reminders and My Lists against the provider's and the account's stand-ins. */
class DesktopEpgTest {
    private val dir: File = Files.createTempDirectory("epg").toFile()
    private val provider = ProviderStandIn().start()
    private val db = DesktopDatabase(File(dir, "app"))
    private val manager = DesktopEpgManager()
    private val creds = mutableStateOf(emptyList<String>())
    private val streams = mutableStateOf(emptyList<Map<String, Any?>>())

    private fun load(database: DesktopDatabase) = runBlocking {
        loadLiveTvCatalog(database, desktopAppStrings(), creds, streams, mutableStateOf(emptyList()), mutableStateOf(""))
        streams.value.associateBy { it["name"].toString() }
    }

    /**
     * A HEAD request returns only the status code, so the stream body is never read.
     */
    private fun status(url: String) = (URI(url).toURL().openConnection() as HttpURLConnection).run { requestMethod = "HEAD"; responseCode }

    @AfterTest
    fun tearDown() {
        provider.stop()
        DesktopXtreamClient.invalidateCatalogCaches()
        dir.deleteRecursively()
    }

    @Test
    fun `a day of the guide comes from the xmltv guide, else from the short epg`() = runBlocking {
        db.saveXtreamPlaylist("Demo", provider.baseUrl, "demo", "demo")
        val news = load(db).getValue("Demo News")
        val zone = ZoneId.systemDefault()
        // Maps 0 and 1 to local midnight today and tomorrow in epoch milliseconds, which bounds
        // one guide day.
        val (start, end) = (0L..1L).map { LocalDate.now(zone).plusDays(it).atStartOfDay(zone).toInstant().toEpochMilli() }
        val guide = manager.loadGuide("${provider.baseUrl}/xmltv.php?username=demo&password=demo")
        // With a null short EPG, the day comes from the XMLTV guide.
        val day = epgDayPrograms(guide, news, null, start, end)
        // Every programme overlaps the day, and neighbours meet end to start with no gap or
        // overlap.
        assertTrue(day.all { it.endEpochMs > start && it.startEpochMs < end } && day.zipWithNext().all { (a, b) -> a.endEpochMs == b.startEpochMs })
        // single() also asserts that exactly one programme is current.
        val now = day.single { it.isCurrent }
        // The day after tomorrow yields nothing from this guide.
        assertTrue(epgDayPrograms(guide, news, null, end + 86_400_000L, end + 2 * 86_400_000L).isEmpty())

        val short = requestChannelEpgData(manager, provider.baseUrl, "101", creds)
        // An empty guide map makes the day come from the short EPG instead.
        val fromShort = epgDayPrograms(emptyMap(), news, short, start, end)
        // The short EPG's first entry is the same programme the guide marks as current.
        assertEquals(now.title to now.startEpochMs, fromShort.first().title to fromShort.first().startEpochMs)
        // The entries after it are the short EPG's upcoming programmes that start before midnight.
        assertEquals(short.upcomingPrograms.filter { it.startEpochMs < end }, fromShort.drop(1))
    }

    @Test
    fun `a catch-up url starts at the programme's minute on an xtream and an m3u channel`() = runBlocking {
        db.saveXtreamPlaylist("Demo", provider.baseUrl, "demo", "demo")
        val channels = load(db)
        val guide = manager.loadGuide("${provider.baseUrl}/xmltv.php?username=demo&password=demo")
        // A programme that starts within its hour, so an hour-only start would miss it.
        val past = guide.getValue("demo.sports").last {
            // Takes the latest programme that has already ended and whose minute, in the default
            // zone, is not "00".
            it.endEpochMs <= System.currentTimeMillis() && SimpleDateFormat("mm").format(it.startEpochMs) != "00"
        }
        val xtream = assertNotNull(DesktopCatchup.buildCatchupUrl(channels.getValue("Demo Sports"), creds.value, past))
        // The start is written as "yyyy-MM-dd:HH-mm", so a 20:15 start ends in "20-15".
        assertTrue(xtream.endsWith("&stream=103&start=${SimpleDateFormat("yyyy-MM-dd:HH-mm").format(past.startEpochMs)}&duration=30"))
        assertEquals(200, status(xtream))
        // Demo Weather gets null, so not every channel has a catch-up link.
        assertNull(DesktopCatchup.buildCatchupUrl(channels.getValue("Demo Weather"), creds.value, past))

        val m3uDb = DesktopDatabase(File(dir, "m3u"))
        // The M3U text is downloaded from get.php but saved under the list.m3u address.
        m3uDb.saveM3uPlaylist("List", "${provider.baseUrl}/list.m3u",
            DesktopM3uClient().download("${provider.baseUrl}/get.php?username=demo&password=demo"))
        val news = load(m3uDb).getValue("Demo News")
        val m3u = DesktopCatchup.buildCatchupUrl(news, creds.value, past)
        // utc is the start in whole seconds, so a start of 90,500 ms gives utc=90.
        assertEquals("${news["direct_url"]}?utc=${past.startEpochMs / 1000}&lutc=1800", m3u)
        assertEquals(200, status(m3u!!))
    }

    @Test
    fun `a reminder is added, falls due, fires once and is removed`() {
        val channel = mapOf<String, Any?>("stream_id" to 101, "name" to "Demo News")
        val now = System.currentTimeMillis()
        // soon starts ten minutes ahead, inside the 15-minute lead passed below; later starts an
        // hour ahead, outside it.
        val soon = EpgProgram("a", "World Report", "", now + 10 * 60_000L, now + 40 * 60_000L)
        val later = EpgProgram("b", "Business Hour", "", now + 60 * 60_000L, now + 90 * 60_000L)
        // getOrThrow fails the test if the returned Result is a failure.
        addProgramReminder(channel, soon, db, 15).getOrThrow()
        addProgramReminder(channel, later, db, 15).getOrThrow()
        assertTrue(DesktopCatchup.isReminderSet(db, channel, soon) && DesktopCatchup.isReminderSet(db, channel, later))

        // firedReminder is shared state, so it is cleared before each check to see what that check
        // alone fires.
        DesktopCatchup.firedReminder.value = null
        runCatchupCheck(db).getOrThrow()
        assertEquals(DesktopCatchup.reminderKey(channel, soon), DesktopCatchup.firedReminder.value?.id)
        DesktopCatchup.firedReminder.value = null
        runCatchupCheck(db).getOrThrow()
        // A second check fires nothing: soon has already fired once and later is not yet due.
        assertNull(DesktopCatchup.firedReminder.value)

        DesktopCatchup.removeReminder(db, DesktopCatchup.reminderKey(channel, soon))
        // Removing by reminderKey leaves only the later programme.
        assertEquals(listOf("Business Hour"), DesktopCatchup.loadReminders(db).map { it.programTitle })
    }

    @Test
    fun `a list is created, renamed, filled, emptied and deleted, here and on the account`() = runBlocking {
        val account = AccountStandIn().start()
        // Set before the client is built, so the client talks to this account server.
        System.setProperty("accountApiUrl", account.baseUrl)
        try {
            val client = DesktopAccountClient(db).also { it.restore() }
            assertNull(client.loginDetailed("alice", "secret1", register = true))
            val profile = mutableStateOf<DesktopProfile?>(null)
            val items = (1..3).map { mapOf("url" to "http://p.test/live/u/p/$it.ts", "name" to "Ch $it", "logo" to "", "epgId" to "") }
            // Lists flagged as removed are filtered out, so a deleted list disappears from this
            // map.
            suspend fun cloud() = client.cloudLists().filter { !it.removed }.associate { it.name to it.items.map { i -> i.url } }

            // An empty id creates a list and returns its new id.
            val id = saveDesktopChannelList(db, client, profile, "", "Mine", items)
            assertEquals(mapOf("Mine" to items.map { it["url"] }), cloud())
            // Passing the id renames that list and replaces its channels while keeping the same
            // id.
            assertEquals(id, saveDesktopChannelList(db, client, profile, id, "Ours", items.drop(1)))
            // A custom-list row holds the id and then the name.
            assertEquals(listOf<Any?>(id, "Ours"), db.customLists().single().values.toList())
            assertEquals(items.drop(1).map { it["url"] }.toSet(), loadCustomListUrls(db, id))
            assertEquals(mapOf("Ours" to items.drop(1).map { it["url"] }), cloud())
            // An empty channel list keeps the list but empties it, both locally and on the
            // account.
            saveDesktopChannelList(db, client, profile, id, "Ours", emptyList())
            assertTrue(loadCustomListUrls(db, id).isEmpty() && cloud() == mapOf("Ours" to emptyList<String>()))
            deleteDesktopChannelList(db, client, profile, id)
            assertTrue(db.customLists().isEmpty() && cloud().isEmpty())
        } finally {
            account.stop()
        }
    }
}
