/*
 * Checks two paths of the assistant. First, requests through askDesktopAssistant with a
 * DesktopAiClient built over a DesktopAccountClient, answered by the AccountStandIn server.
 * Second, collectAssistantPicks feeding desktopAssistantContext, which turns a catalogue pair into
 * the context lines. The init block points both service URL properties at that server before any
 * test body builds a client.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.mutableStateOf
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.account.DesktopAiClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import com.obdadex.iptvstream.stubs.AccountStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The assistant's requests against the account stand-in, which refuses the assistant to every account. */
class DesktopAiAssistantTest {
    private val server = AccountStandIn().start()
    private val dir: File = Files.createTempDirectory("ai").toFile()
    private val db = DesktopDatabase(dir)
    private val strings = desktopAppStrings()

    init {
        // Set after the server field has started, so the URL names a server that is already
        // listening.
        System.setProperty("accountApiUrl", server.baseUrl)
        System.setProperty("aiServiceUrl", server.baseUrl)
    }

    @AfterTest
    fun tearDown() {
        server.stop()
        dir.deleteRecursively()
    }

    @Test
    fun `a signed-out request asks to sign in and a free account's request is refused as premium only`() = runBlocking {
        // restore() on an empty temp database finds no session, so the client starts signed out.
        val account = DesktopAccountClient(db).also { it.restore() }
        val ai = DesktopAiClient(account)
        val (signedOut, _) = askDesktopAssistant(ai, strings, strings.aiSuggestTonight, emptyList(), emptyList())
        assertEquals(AssistantMessage("assistant", strings.aiSignInRequired, error = true), signedOut)
        // A null result means the login succeeded; register = true creates the account first.
        assertNull(account.loginDetailed("bob", "secret1", register = true))
        // The earlier sign-in reply is passed back as history.
        val (free, remaining) = askDesktopAssistant(ai, strings, strings.aiSuggestTonight, listOf(signedOut), emptyList())
        assertEquals(AssistantMessage("assistant", strings.aiPremiumRequired, error = true), free)
        // A refused request leaves the second element of the pair null.
        assertNull(remaining)
    }

    @Test
    fun `the context lists the catalogue's names and leaves a locked title out while the lock is on`() = runBlocking {
        // The catalogue is a pair of lists, and names from both lists reach the context.
        val catalog = mutableStateOf(listOf(mapOf<String, Any?>("name" to "Night Train"), mapOf<String, Any?>("name" to "Adult Nights")) to
            listOf(mapOf<String, Any?>("name" to "Harbour Lights")))
        val locked = desktopAssistantContext(strings, collectAssistantPicks(catalog, true, db)).lines()
        // With the lock on, the intro line comes first, then the first list's remaining name, then
        // the second list's name.
        assertEquals(listOf(strings.aiCatalogIntro, "Night Train", "Harbour Lights"), locked)
        assertTrue("Adult Nights" in desktopAssistantContext(strings, collectAssistantPicks(catalog, false, db)).lines())
    }
}
