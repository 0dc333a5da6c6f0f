/*
 * Checks adding, editing, deleting and merging playlist sources against a provider server that
 * each instance starts. The save helper runs saveDesktopSource as ADD_SOURCE does, and three
 * states carry the outcome: message holds the text shown, premiumGate turns true when a second
 * source is refused, and the helper's ok state reports success. The account client is never signed
 * in, and a free account may keep one source. tearDown stops the server, clears the class-wide
 * disk cache and catalogue caches, and deletes the database directory.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.mutableStateOf
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import com.obdadex.iptvstream.stubs.ProviderStandIn
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Adding and managing playlist sources against the provider's stand-in, as ADD_SOURCE and SETTINGS do. */
class DesktopSourcesTest {
    private val provider = ProviderStandIn().start()
    private val dir = Files.createTempDirectory("src").toFile()
    private val db = DesktopDatabase(dir)
    private val account = DesktopAccountClient(db)
    private val strings = desktopAppStrings()
    private val message = mutableStateOf("")
    private val premiumGate = mutableStateOf(false)
    /**
     * The M3U link form, on the provider's address, with the login in its query string.
     */
    private val getPhp = "${provider.baseUrl}/get.php?username=demo&password=demo&type=m3u_plus&output=ts"

    @AfterTest
    fun tearDown() {
        provider.stop()
        DesktopXtreamClient.diskCache = null
        DesktopXtreamClient.invalidateCatalogCaches()
        dir.deleteRecursively()
    }

    /** Runs the ADD_SOURCE save with a type, link (or server) and login; true when it reports success. */
    private fun save(type: String, link: String, user: String = "", pass: String = "", name: String = ""): Boolean = runBlocking {
        val ok = mutableStateOf(false)
        // An xtream save passes an empty M3U URL; the parsed Xtream input is passed for either
        // type.
        val normalized = if (type == "xtream") "" else UrlNormalizer.normalizeM3uUrl(link)
        saveDesktopSource(db, account, normalized, UrlNormalizer.parseXtreamInput(link, user, pass), mutableStateOf(true),
            premiumGate, mutableStateOf(type), strings, message, ok, mutableStateOf(name)) {}
        // saveDesktopSource sets ok on success; a failure leaves it false and writes the reason to
        // message.
        ok.value
    }

    @Test
    fun `an xtream login is stored as the active source and its live catalogue loads`() = runBlocking {
        assertTrue(save("xtream", provider.baseUrl, "demo", "demo", "Home"))
        assertEquals(strings.sourceAdded, message.value)
        // The new source becomes the active one, with type XTREAM.
        assertEquals("XTREAM", db.getActivePlaylistSource()?.type)
        val creds = mutableStateOf(emptyList<String>())
        val streams = mutableStateOf(emptyList<Map<String, Any?>>())
        val cats = mutableStateOf(emptyList<Map<String, Any?>>())
        val error = mutableStateOf("")
        loadLiveTvCatalog(db, strings, creds, streams, cats, error)
        // The categories keep the provider's order.
        assertEquals(listOf("News", "Sports", "Music"), cats.value.map { it["category_name"] })
        assertEquals(2, streams.value.count { UrlNormalizer.matchesCategory(it, "2") })
        assertEquals("", error.value)
        // The subscription info of the single playlist formats its connections as 0/2.
        assertTrue(desktopSubConnections(loadSubInfo(loadPlaylists(db)).values.single()) == "0/2")
    }

    @Test
    fun `an m3u link stores its channels split into live, movies and series, with its guide url`() {
        assertTrue(save("m3u", getPhp, name = "List"))
        // 17 is the sum of the grouped counts below: 5 live, 4 movies and 8 series.
        assertEquals(strings.channelsAddedFmt.format(17), message.value)
        val pl = db.getAllPlaylists().single()
        // Each stored channel is classified again from its category id, name and URL.
        val kinds = db.loadM3uChannels(pl.id).groupingBy {
            desktopCategorizeM3u(it["category_id"].toString(), it["name"].toString(), it["direct_url"].toString())
        }.eachCount()
        assertEquals(mapOf("live" to 5, "movies" to 4, "series" to 8), kinds)
        // The guide URL points at xmltv.php on the same server as the get.php link.
        assertTrue(loadGuideUrl(db, pl.id).startsWith("${provider.baseUrl}/xmltv.php"))
    }

    @Test
    fun `a wrong password and an empty link are reported as the code reports them`() {
        assertFalse(save("xtream", provider.baseUrl, "demo", "nope"))
        // A rejected Xtream login is reported through connectionFailedFmt, with the authFailed
        // text inside.
        assertEquals(strings.connectionFailedFmt.format(strings.authFailed), message.value)
        // A link of only spaces is reported as invalidLink.
        assertFalse(save("m3u", "   "))
        assertEquals(strings.invalidLink, message.value)
        assertFalse(save("m3u", "${provider.baseUrl}/get.php?username=demo&password=nope"))
        // For a failed M3U download only the part of the format before %s is fixed; the detail
        // after it is not checked.
        assertTrue(message.value.startsWith(strings.connectionFailedFmt.substringBefore("%s")))
        // None of the three failed saves left a playlist behind.
        assertTrue(db.getAllPlaylists().isEmpty())
    }

    @Test
    fun `a free account keeps one source`() {
        assertTrue(save("xtream", provider.baseUrl, "demo", "demo"))
        // The second save is refused and raises premiumGate, so the first source stays the only
        // one.
        assertFalse(save("m3u", getPhp))
        assertTrue(premiumGate.value)
        assertEquals(1, db.getAllPlaylists().size)
    }

    @Test
    fun `editing renames a source and deleting takes its channels and catalogue cache with it`() = runBlocking {
        // Installed before the fetch below, so that catalogue lands in this database, where the
        // delete must remove it.
        DesktopXtreamClient.diskCache = DatabaseCatalogCache(db)
        assertTrue(save("m3u", getPhp, name = "List"))
        val pl = db.getAllPlaylists().single()
        val rev = mutableStateOf(0)
        val msg = mutableStateOf("")
        val target = mutableStateOf<DesktopDatabase.DesktopPlaylistRecord?>(pl)
        // The spaces around the new name are trimmed on save, and target is set to null, which
        // closes the edit.
        saveDesktopPlaylistEdit(pl, mutableStateOf(pl.url), db, mutableStateOf(" Renamed "), mutableStateOf(""), mutableStateOf(""),
            account, strings, {}, mutableStateOf(true), target, rev, msg)
        assertEquals("Renamed", db.getAllPlaylists().single().name)
        assertEquals(strings.sourceUpdated, msg.value)
        assertNull(target.value)

        // A direct fetch fills the disk cache under the full player_api URL with the provider's
        // credentials.
        DesktopXtreamClient(provider.baseUrl, "demo", "demo").getLiveCategories()
        assertTrue(db.getCatalogCacheFetchedAt("${provider.baseUrl}/player_api.php?username=demo&password=demo&action=get_live_categories") != null)
        // Deleting removes the playlist, its stored channels and the cached catalogue for its
        // server, and records a tombstone for its URL.
        deletePlaylistAndReport(account, db, db.getAllPlaylists().single(), {}, strings, rev, msg)
        assertTrue(db.getAllPlaylists().isEmpty())
        assertTrue(db.loadM3uChannels(pl.id).isEmpty())
        assertNull(db.getCatalogCacheFetchedAt("${provider.baseUrl}/player_api.php?username=demo&password=demo&action=get_live_categories"))
        assertTrue(desktopSourceTombstoned(db, pl.url, ""))
        // The edit and the delete share one rev counter, which ends at 2.
        assertEquals(2, rev.value)
    }

    @Test
    fun `a merged source adds its movies and series to the active catalogue`() = runBlocking {
        assertTrue(save("xtream", provider.baseUrl, "demo", "demo", "Main"))
        // Added directly with the id m3u-2 and type M3U_URL, not through the save helper.
        db.insertCloudPlaylist("m3u-2", "Extra", "M3U_URL", getPhp.replace("127.0.0.1", "localhost"), "", "")
        val extra = db.getAllPlaylists().single { it.id == "m3u-2" }
        val source = db.getActivePlaylistSource()!!
        // No source is merged yet, so there are no extra movies.
        assertEquals(0, desktopMergedCatalogExtras(db, source).first.size)
        togglePlaylistMerged(db, extra, {}, mutableStateOf(0), mutableStateOf(""))
        val (movies, series) = desktopMergedCatalogExtras(db, source)
        // The extras match the M3U split above: 4 movies and 8 series.
        assertEquals(4 to 8, movies.size to series.size)
        // Every extra item carries its playlist's name under _source.
        assertEquals(setOf("Extra"), (movies + series).map { it["_source"] }.toSet())
    }
}
