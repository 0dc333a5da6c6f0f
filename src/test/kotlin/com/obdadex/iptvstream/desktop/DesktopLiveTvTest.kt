/*
 * Runs the live TV jobs against the provider server. loadLiveTvCatalog fills the creds, streams
 * and categories states from the saved playlist, and the tests then play a channel, group by
 * category, star a channel per profile, compare two EPG sources and check the parental lock. The
 * provider serves the catalogue from lockedCatalogue, so category 9 and channel 109 are present.
 * The allowed output list of the first account is reduced to m3u8. tearDown stops the provider,
 * clears the Xtream client's catalogue caches so the next test loads afresh, and deletes the temp
 * directory.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.mutableStateOf
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopM3uClient
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.epg.DesktopEpgManager
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import com.obdadex.iptvstream.stubs.ProviderStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The Live TV jobs against the provider's stand-in, through the loaders the screen uses. */
class DesktopLiveTvTest {
    /**
     * Declared first because properties initialise in order, and lockedCatalogue, called for the
     * provider below, writes into this directory.
     */
    private val dir: File = Files.createTempDirectory("live").toFile()

    private val provider = ProviderStandIn(catalogue = lockedCatalogue()).start()
    private val db = DesktopDatabase(File(dir, "app"))
    private val strings = desktopAppStrings()
    /**
     * Filled by the catalogue load and then read by PlayChannelAction and liveChannelUrl to build
     * Xtream urls.
     */
    private val creds = mutableStateOf(emptyList<String>())
    private val streams = mutableStateOf(emptyList<Map<String, Any?>>())
    private val categories = mutableStateOf(emptyList<Map<String, Any?>>())

    /** The stand-in's catalogue plus an "Adult" category with one channel, and m3u8-only output. */
    private fun lockedCatalogue(): File {
        // Read relative to the working directory, from the shared catalogue file.
        val json = JsonParser.parseString(File("stubs/com/obdadex/iptvstream/stubs/provider-catalogue.json").readText()).asJsonObject
        // Category id 9 is the one the parental checks later report as restricted.
        json.getAsJsonArray("live_categories").add(JsonObject().apply { addProperty("id", 9); addProperty("name", "Adult") })
        // Channel 109 sits in category 9, so it is the only channel the restricted set locks.
        json.getAsJsonArray("live").add(JsonParser.parseString(
            """{"id":109,"num":9,"name":"Late Night","category":9,"epg_id":"late.night","archive_days":0,"shows":["Late Show"]}"""))
        // With only m3u8 allowed, Xtream live urls end in .m3u8 rather than another container.
        json.getAsJsonArray("accounts")[0].asJsonObject.add("allowed_output_formats", JsonParser.parseString("""["m3u8"]"""))
        return File(dir, "catalogue.json").apply { writeText(json.toString()) }
    }

    private fun loadCatalog() = runBlocking {
        loadLiveTvCatalog(db, strings, creds, streams, categories, mutableStateOf(""))
    }

    @AfterTest
    fun tearDown() {
        provider.stop()
        // The caches outlive the test instance, so they are cleared to stop this catalogue leaking
        // into other tests.
        DesktopXtreamClient.invalidateCatalogCaches()
        dir.deleteRecursively()
    }

    @Test
    fun `an xtream channel click plays the live url in the allowed format`() {
        db.saveXtreamPlaylist("Demo", provider.baseUrl, "demo", "demo")
        loadCatalog()
        val news = streams.value.first { it["name"] == "Demo News" }
        var played: Triple<String, String, String>? = null
        // The action is invoked directly, and the callback captures the url, title and logo it
        // would play.
        PlayChannelAction(news, strings, { u, t, l -> played = Triple(u, t, l) }, creds)()
        // Built as base/live/user/password/streamId.format: 101 is the channel's stream id and
        // m3u8 is the only format the account allows.
        assertEquals("${provider.baseUrl}/live/demo/demo/101.m3u8", played?.first)
        assertEquals("Demo News", played?.second)
        assertEquals(played?.first, liveChannelUrl(news, creds.value, "m3u8"))
    }

    @Test
    fun `an m3u source lists only its live channels, grouped by category`() {
        // The list is downloaded from get.php but saved under a different list.m3u url.
        val channels = DesktopM3uClient().download("${provider.baseUrl}/get.php?username=demo&password=demo")
        db.saveM3uPlaylist("List", "${provider.baseUrl}/list.m3u", channels)
        loadCatalog()
        // Categories come from the m3u's own groups, in this order.
        assertEquals(listOf("Adult", "Music", "News", "Sports"), categories.value.map { it["category_name"] })
        // Six live channels: the count with the added channel 109.
        assertEquals(6, streams.value.size)
        assertEquals(listOf("Demo Arena", "Demo Sports"), streams.value.filter { UrlNormalizer.matchesCategory(it, "Sports") }.map { it["name"] })
        var played = ""
        // For an m3u source, the played url is the channel's direct_url unchanged.
        PlayChannelAction(streams.value.first(), strings, { u, _, _ -> played = u }, creds)()
        assertEquals(streams.value.first()["direct_url"], played)
    }

    @Test
    fun `a starred channel is listed under favourites of its profile only`() = runBlocking {
        val favs = mutableStateOf(emptySet<String>())
        val ref = DesktopLiveChannelRef("Demo News", "${provider.baseUrl}/live/demo/demo/101.ts", "")
        // Favourites are stored per active profile, here "kid".
        db.setActiveProfileId("kid")
        // The first toggle adds the url to both the state and the database.
        toggleLiveFavorite(ref, db, favs)
        assertEquals(setOf(ref.url), favs.value)
        assertEquals(setOf(ref.url), loadFavoriteLiveUrls(db))
        // The default profile ("") sees none of the kid profile's favourites.
        db.setActiveProfileId("")
        assertTrue(loadFavoriteLiveUrls(db).isEmpty())
        db.setActiveProfileId("kid")
        // The same toggle on an existing favourite removes it.
        toggleLiveFavorite(ref, db, favs)
        assertTrue(favs.value.isEmpty() && loadFavoriteLiveUrls(db).isEmpty())
    }

    @Test
    fun `now and next agree between the short epg and the xmltv guide`() = runBlocking {
        val manager = DesktopEpgManager()
        // The short EPG is asked for stream 103, and the XMLTV guide is read for the epg id
        // DEMO.SPORTS; both must name the same programme.
        val short = manager.getChannelEpg(provider.baseUrl, "demo", "demo", "103")
        val guide = manager.loadGuide("${provider.baseUrl}/xmltv.php?username=demo&password=demo")
        val xmltv = manager.channelEpg(guide, "DEMO.SPORTS")
        val now = assertNotNull(short.currentProgram)
        assertTrue(now.isCurrent)
        // Which programme is current depends on the clock, so any of the three titles is accepted.
        assertTrue(now.title in listOf("Match Day", "Goals Review", "Sports Desk"))
        assertEquals(now.title to now.startEpochMs, xmltv.currentProgram?.title to xmltv.currentProgram?.startEpochMs)
        // The current programme's end equals the start of the first upcoming one in the XMLTV
        // guide.
        assertEquals(now.endEpochMs, xmltv.upcomingPrograms.first().startEpochMs)
    }

    @Test
    fun `a parental keyword hides a channel and its category`() {
        db.saveXtreamPlaylist("Demo", provider.baseUrl, "demo", "demo")
        loadCatalog()
        // The restricted set is worked out from category names; of this catalogue only "9"
        // qualifies.
        val restricted = DesktopParentalControl.restrictedCategoryIds(categories.value)
        assertEquals(setOf("9"), restricted)
        val late = streams.value.single { it["name"] == "Late Night" }
        assertTrue(desktopParentalItemLocked(late, restricted))
        // Without a restricted set the same channel is not locked, so the set must be passed in.
        assertFalse(desktopParentalItemLocked(late))
        assertFalse(streams.value.filter { it != late }.any { desktopParentalItemLocked(it, restricted) })
        // A channel ref is locked by its category name alone.
        assertTrue(desktopLiveChannelLocked(DesktopLiveChannelRef("Late Night", "u", "", categoryName = "Adult")))

        // The lock is off until the setting "parentalEnabled" is "true".
        assertFalse(desktopParentalEnabled(db))
        db.setSetting("parentalEnabled", "true")
        assertTrue(desktopParentalEnabled(db))
    }
}
