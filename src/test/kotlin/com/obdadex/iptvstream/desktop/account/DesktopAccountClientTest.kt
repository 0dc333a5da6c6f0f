/*
 * Checks DesktopAccountClient and the sync functions built on it against an account server that
 * each instance starts. Each device is its own temporary database and client. The init block
 * points both the account and the backend URL at that server through system properties before any
 * test builds a client. The sync tests change data on one device, push or sync it, and then check
 * the other device's database; signedInPair signs up on one device and signs in on a second. The
 * provider server is started lazily, only by tests that read provider, and the last test checks
 * the cloud key and error code helpers without any server.
 */
package com.obdadex.iptvstream.desktop.account

import com.google.gson.JsonObject
import com.obdadex.iptvstream.desktop.AccountStateCollector
import com.obdadex.iptvstream.desktop.authErrorText
import com.obdadex.iptvstream.desktop.desktopAccountSyncAction
import com.obdadex.iptvstream.desktop.desktopDeletePlaylistEverywhere
import com.obdadex.iptvstream.desktop.desktopPushActiveSource
import com.obdadex.iptvstream.desktop.desktopReconcileSources
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.db.DesktopProfile
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.loadDesktopCatalog
import com.obdadex.iptvstream.desktop.loadDesktopSeriesCatalog
import com.obdadex.iptvstream.desktop.profiles.DesktopProfileManager
import com.obdadex.iptvstream.desktop.pushDeletedListToAccount
import com.obdadex.iptvstream.desktop.syncProfileData
import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import com.obdadex.iptvstream.stubs.AccountStandIn
import com.obdadex.iptvstream.stubs.ProviderStandIn
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.nio.file.Files
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DesktopAccountClientTest {
    /**
     * Initialisers and init blocks run in declaration order, so this server exists, with its
     * baseUrl, when the init block below reads it.
     */
    private val server = AccountStandIn().start()
    private val dirs = mutableListOf<File>()
    /**
     * Kept as a Lazy, so tearDown can ask isInitialized and stop the server only if a test started
     * it.
     */
    private val started = lazy { ProviderStandIn().start() }
    private val provider by started

    init {
        System.setProperty("accountApiUrl", server.baseUrl)
        System.setProperty("appBackendUrl", server.baseUrl)
    }

    /** A device: its own app directory, database and client, as main() creates them. */
    private fun device(): Pair<DesktopDatabase, DesktopAccountClient> {
        // Recorded so tearDown can delete every device directory.
        val dir = Files.createTempDirectory("acct").toFile().also { dirs += it }
        val db = DesktopDatabase(dir)
        // restore() loads any session saved in this database; a fresh database has none.
        return db to DesktopAccountClient(db).also { it.restore() }
    }

    private fun signedInPair(): List<Pair<DesktopDatabase, DesktopAccountClient>> = runBlocking {
        val a = device()
        val b = device()
        // register = true creates the account; a null result means no error.
        assertNull(a.second.loginDetailed("alice", "secret1", register = true))
        assertNull(b.second.loginDetailed("alice", "secret1", register = false))
        listOf(a, b)
    }

    @AfterTest
    fun tearDown() {
        server.stop()
        if (started.isInitialized()) provider.stop()
        DesktopXtreamClient.invalidateCatalogCaches()
        dirs.forEach { it.deleteRecursively() }
    }

    @Test
    fun `sign up then sign in on another device, and the session survives a restart`() = runBlocking {
        val (a, b) = signedInPair()
        assertTrue(a.second.state.value.signedIn)
        assertEquals("alice", b.second.state.value.user?.username)
        // Two sign-ins give two devices on the account.
        assertEquals(2, b.second.devices().size)
        // A new client on a's database restores the saved session without signing in again.
        val restarted = DesktopAccountClient(a.first).also { it.restore() }
        assertTrue(restarted.state.value.signedIn)
        restarted.refreshMe()
        // An account created by sign-up is not premium.
        assertEquals(false, restarted.state.value.user?.premium)
    }

    @Test
    fun `a wrong password and a taken name report their error codes`() = runBlocking {
        val (_, client) = device()
        assertNull(client.loginDetailed("bob", "secret1", register = true))
        val strings = desktopAppStrings()
        val wrong = client.loginDetailed("bob", "nope123", register = false)
        // The raw result is an error code, which authErrorText maps to the text shown.
        assertEquals("invalid_credentials", wrong)
        assertEquals(strings.authFailed, authErrorText(strings, wrong))
        // Signing up a taken name from a fresh device gives the username-taken text.
        assertEquals(strings.authErrUsernameTaken, authErrorText(strings, device().second.loginDetailed("bob", "other12", true)))
        // The failed login also leaves its code in the client's state.
        assertEquals("invalid_credentials", client.state.value.error)
    }

    @Test
    fun `a pairing code stays unpaired while nobody claims it`() = runBlocking {
        val (_, client) = device()
        val code = client.createPairingCode()
        // Pairing codes are six characters long.
        assertEquals(6, code?.length)
        // Nobody claims the code, so waiting 300 ms ends with false, and the client stays signed
        // out.
        assertFalse(client.awaitPairing(code!!, timeoutMs = 300))
        assertFalse(client.state.value.signedIn)
    }

    @Test
    fun `a free account stays free behind the premium gates`() = runBlocking {
        val (a, _) = signedInPair()
        val client = a.second
        // Each premium feature refuses a free account in its own way: false here, the
        // premium_required code next, then false and an empty list.
        assertFalse(client.redeemCode("ANY-CODE"))
        assertEquals("premium_required", client.claimPair("123456"))
        assertFalse(client.isPremium())
        assertTrue(client.searchSubs("movie", 550, null).isEmpty())
    }

    @Test
    fun `a favourite added on one device reaches the other and so does its removal`() = runBlocking {
        val (a, b) = signedInPair()
        a.first.toggleFavorite("series://42", "series", "Show", "")
        // a syncs first to upload the favourite, then b syncs to download it; in the other order b
        // would pull before the favourite was in the cloud.
        syncProfileData(a.second, "", a.first)
        syncProfileData(b.second, "", b.first)
        assertTrue(b.first.isFavorite("series://42"))

        a.first.removeFavorite("series://42")
        Thread.sleep(5)
        // The cloud delete takes the cloud key, not the local URL.
        assertTrue(a.second.deleteCloudFavorite("series:42", ""))
        syncProfileData(b.second, "", b.first)
        assertFalse(b.first.isFavorite("series://42"))
    }

    @Test
    fun `history and custom lists round trip with their deletes`() = runBlocking {
        val (a, b) = signedInPair()
        val url = "http://p.test/movie/u/p/7.mp4"
        // 5_000 is the position in milliseconds, read back as positionMs on the other device.
        a.first.recordHistory("video", "Film", "", url, 5_000, 90_000, "7")
        // An empty id creates a new list; the returned id is used on both devices.
        val listId = a.first.upsertCustomList("", "News")
        a.first.setCustomListItems(listId, listOf(mapOf("url" to "http://p.test/live/u/p/1.ts", "name" to "One")))
        syncProfileData(a.second, "", a.first)
        syncProfileData(b.second, "", b.first)
        assertEquals(5_000L, b.first.history.single { it["direct_url"] == url }["positionMs"])
        // customListMembership maps a list id to the URLs of its items.
        assertEquals(listOf("http://p.test/live/u/p/1.ts"), b.first.customListMembership()[listId])

        Thread.sleep(5)
        assertTrue(a.second.deleteCloudHistory(url, ""))
        pushDeletedListToAccount(a.second, listId, mutableStateOf(null))
        syncProfileData(b.second, "", b.first)
        // One more sync on b brings both deletes.
        assertTrue(b.first.history.none { it["direct_url"] == url })
        assertTrue(b.first.customLists().none { it["id"] == listId })
    }

    @Test
    fun `sources sync from the account up to a free account's one source`() = runBlocking {
        val (a, b) = signedInPair()
        a.first.saveXtreamPlaylist("Home", "http://p.test", "u", "p")
        // The active source is pushed, and a second one goes straight to the cloud as well.
        desktopPushActiveSource(a.first, a.second)
        assertTrue(a.second.pushSource("m3u", "Second", "http://q.test/list.m3u", null, null))
        val msg = mutableStateOf("")
        val changed = mutableListOf<String>()
        // Of the two cloud sources only one fits the free account, so only Home arrives, and the
        // change callback runs once.
        desktopAccountSyncAction(b.second, b.first, desktopAppStrings(), { changed += it }, msg, mutableStateOf(true))
        assertEquals(desktopAppStrings().syncDoneFmt.format(1), msg.value)
        assertEquals(listOf("Home"), b.first.getAllPlaylists().map { it.name })
        assertEquals(1, changed.size)

        // A source deleted here leaves the account too and is not brought back; the other one
        // now fits in the free slot.
        desktopDeletePlaylistEverywhere(b.second, b.first, b.first.getAllPlaylists().single())
        // Deleting on b also removed Home from the cloud, so only Second is left there.
        assertEquals(listOf("Second"), a.second.cloudSources()?.map { it.name })
        // With the free slot empty, reconciling adds Second, and Home, gone from the cloud, does
        // not return.
        assertEquals(1, desktopReconcileSources(b.second, b.first))
        assertEquals(listOf("Second"), b.first.getAllPlaylists().map { it.name })
    }

    /** The program's account-state collector of a device, as main() starts it. */
    private fun collector(d: Pair<DesktopDatabase, DesktopAccountClient>) = AccountStateCollector(Ref.BooleanRef(),
        DesktopProfileManager(d.first, d.second), Ref.ObjectRef(), mutableStateOf<DesktopProfile?>(null), d.second, d.first)

    @Test
    fun `a source added signed out is pushed by the sync and browses movies and series on the other device`() = runBlocking {
        val a = device()
        // Reading provider here starts its lazy server; the source is saved while signed out.
        a.first.saveXtreamPlaylist("Demo", provider.baseUrl, "demo", "demo")
        assertNull(a.second.loginDetailed("carol", "secret1", register = true))
        val msg = mutableStateOf("")
        // The sync pushes the local source to the new account.
        desktopAccountSyncAction(a.second, a.first, desktopAppStrings(), {}, msg, mutableStateOf(true))
        assertEquals(desktopAppStrings().syncDoneFmt.format(1), msg.value)
        assertEquals(listOf("xtream"), a.second.cloudSources()?.map { it.type })

        // Another local source does not fit in the free account beside it.
        val c = device()
        c.first.saveXtreamPlaylist("Other", "http://q.test", "u", "p")
        assertNull(c.second.loginDetailed("carol", "secret1", register = false))
        // c's own source does not fit beside the cloud one: nothing is reconciled, and the cloud
        // keeps its single source.
        assertEquals(0, desktopReconcileSources(c.second, c.first))
        assertEquals(1, a.second.cloudSources()?.size)

        val b = device()
        assertNull(b.second.loginDetailed("carol", "secret1", register = false))
        // b has no local source, so it takes the cloud one and then loads the provider's movies
        // and series through it.
        assertEquals(1, desktopReconcileSources(b.second, b.first))
        val movies = mutableStateOf(emptyList<Map<String, Any?>>())
        loadDesktopCatalog(b.first, desktopAppStrings(), mutableStateOf(null), mutableStateOf(emptyList()), movies, mutableStateOf(null))
        assertTrue(movies.value.any { it["name"] == "The General" })
        val series = mutableStateOf(emptyList<Map<String, Any?>>())
        loadDesktopSeriesCatalog(b.first, desktopAppStrings(), mutableStateOf(emptyList()), mutableStateOf(emptyList()), series,
            mutableStateOf(true), mutableStateOf(null))
        assertTrue(series.value.any { it["name"] == "The Twilight Zone" })
    }

    @Test
    fun `sign-in brings the source before the favourites, and signing in again pulls what was added meanwhile`() = runBlocking {
        val (a, b) = signedInPair()
        a.first.saveXtreamPlaylist("Demo", provider.baseUrl, "demo", "demo")
        desktopPushActiveSource(a.first, a.second)
        val movie = "${provider.baseUrl}/movie/demo/demo/202.mkv"
        a.first.toggleFavorite(movie, "video", "The General", "")
        syncProfileData(a.second, "", a.first)

        val onB = collector(b)
        // Emitting the signed-in state makes the collector pull the source first and then the
        // favourite whose URL lies on that source.
        onB.emit(b.second.state.value)
        assertEquals(listOf("Demo"), b.first.getAllPlaylists().map { it.name })
        assertTrue(b.first.isFavorite(movie))

        b.second.signOut()
        // The signed-out state also goes through the collector before a adds another favourite.
        onB.emit(b.second.state.value)
        a.first.toggleFavorite("series://301", "series", "The Twilight Zone", "")
        syncProfileData(a.second, "", a.first)
        assertNull(b.second.loginDetailed("alice", "secret1", register = false))
        // Signing in again and emitting the new state pulls the favourite added while b was signed
        // out.
        onB.emit(b.second.state.value)
        assertTrue(b.first.isFavorite("series://301"))
    }

    @Test
    fun `a revoked session signs the client out locally`() = runBlocking {
        val (a, b) = signedInPair()
        // Each sign-in is a device, listed in sign-in order: a's comes first.
        val aDevice = b.second.devices().first()
        // Removing a's device from b ends a's session on the server.
        assertTrue(b.second.removeDevice(aDevice.id))
        // a's next request finds its session revoked: the list comes back empty, a is signed out,
        // and its stored token is emptied.
        assertTrue(a.second.devices().isEmpty())
        assertFalse(a.second.state.value.signedIn)
        assertEquals("", a.first.getSetting("account_token"))
    }

    @Test
    fun `cloud keys and error codes follow their rules`() {
        // Provider URLs are keyed by kind and by the stream id in the path, without the extension:
        // live:42 and movies:7.
        assertEquals("live:42", desktopFavCloudKey("http://p.test/live/u/p/42.ts"))
        assertEquals("movies:7", desktopFavCloudKey("http://p.test/movie/u/p/7.mkv"))
        assertEquals("series:9", desktopFavCloudKey("series://9"))
        // A series id that is not a number gets no cloud key.
        assertNull(desktopFavCloudKey("series://vodgrp_1a"))
        // Other URLs get a key that starts with u, filed as live for .m3u8 and as movies for .mp4.
        assertTrue(desktopFavCloudKey("http://cdn.test/stream.m3u8")!!.startsWith("live:u"))
        assertTrue(desktopFavCloudKey("http://cdn.test/film.mp4")!!.startsWith("movies:u"))
        // Upper-case SERIES still maps to series, and movie maps to video.
        assertEquals(listOf("series", "video", "live"), listOf("SERIES", "movie", "live").map(::desktopFavTypeOf))

        val body = JsonObject().apply { addProperty("error", "username_taken") }
        // The body's error field gives the code; without a body, 401 gives invalid_credentials and
        // 404 gives http_404.
        assertEquals("username_taken", accountErrorCode(DesktopAccountClient.AccountResponse.Responded(409, body)))
        assertEquals("invalid_credentials", accountErrorCode(DesktopAccountClient.AccountResponse.Responded(401, null)))
        assertEquals("http_404", accountErrorCode(DesktopAccountClient.AccountResponse.Responded(404, null)))
        // No connection gives network, and a protocol failure gives server_error.
        assertEquals("network", accountErrorCode(DesktopAccountClient.AccountResponse.Unreachable(java.io.IOException())))
        assertEquals("server_error", accountErrorCode(DesktopAccountClient.AccountResponse.Protocol(null, 502)))
    }
}
