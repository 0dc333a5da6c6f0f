/*
 * Checks what the SETTINGS actions do: chooseDesktopSetting saves a key and applies it at once,
 * while applyDesktopAppearance and desktopStartScreen reapply saved choices at start. The parental
 * functions guard the lock with a PIN and a DesktopPinThrottle. Appearance lives in process-wide
 * objects (DesktopUiColors and desktopUiScale), and the catalogue disk cache is a class-wide
 * property of DesktopXtreamClient. For that reason tearDown puts all three back to their defaults
 * before deleting the directory. Tests that need a provider, gateway or account server start it
 * themselves and stop it in finally.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.use
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.util.AppLanguage
import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import com.obdadex.iptvstream.stubs.AccountStandIn
import com.obdadex.iptvstream.stubs.MetadataGatewayStandIn
import com.obdadex.iptvstream.stubs.ProviderStandIn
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

/** The SETTINGS sections' jobs: language, appearance, parental lock and PIN, the catalogue cache, cloud settings. */
class DesktopSettingsTest {
    private val dir: File = Files.createTempDirectory("settings").toFile()
    /**
     * Each instance gets its own database, so saved settings do not carry over between instances.
     */
    private val db = DesktopDatabase(File(dir, "app"))
    private val strings = desktopAppStrings()

    @AfterTest
    fun tearDown() {
        // One test points the disk cache at this instance's database, which is deleted below.
        DesktopXtreamClient.diskCache = null
        DesktopXtreamClient.invalidateCatalogCaches()
        // The first preset serves as the default palette; the restart test resets to it the same
        // way.
        val first = desktopThemePresets(strings).first()
        DesktopUiColors.applyTheme(first.accent, first.background, first.surface, first.glow)
        desktopUiScale.floatValue = 1f
        dir.deleteRecursively()
    }

    @Test
    fun `the language chosen is the one the next details request asks the gateway in`() {
        val gateway = MetadataGatewayStandIn().start()
        try {
            val client = DesktopTmdbClient(db, gateway.baseUrl)
            // Nothing has been chosen yet, and the request asks in tr-TR.
            runBlocking { loadMovieMetadata(db, client, mapOf("stream_id" to "201", "name" to "Metropolis", "year" to "1927", "tmdb_id" to "19")) }
            assertEquals("tr-TR", gateway.lastLanguage)
            // Only the saved setting changes; the same client's next request already asks in
            // de-DE, so the language is read when the request is made, not when the client is
            // built.
            chooseDesktopSetting(db, "appLanguage", AppLanguage.GERMAN.code)
            runBlocking { loadMovieMetadata(db, client, mapOf("stream_id" to "202", "name" to "The General", "year" to "1926", "tmdb_id" to "961")) }
            assertEquals("de-DE", gateway.lastLanguage)
        } finally {
            gateway.stop()
        }
    }

    @Test
    fun `a theme, mode, background and scale apply at once and again at start, and the start screen is the one chosen`() {
        // single fails if no preset, or more than one, has the key ocean.
        val ocean = desktopThemePresets(strings).single { it.key == "ocean" }
        chooseDesktopSetting(db, "theme", "ocean")
        assertEquals(listOf(ocean.accent, ocean.background), listOf(DesktopUiColors.accent, DesktopUiColors.currentBackground))
        chooseDesktopSetting(db, "backgroundStyle", "aurora")
        // A background style chosen after the theme replaces the theme's background with the
        // style's fill.
        assertEquals(desktopBackgroundStyles(strings).single { it.key == "aurora" }.fill, DesktopUiColors.currentBackground)
        chooseDesktopSetting(db, "themeMode", "light")
        chooseDesktopSetting(db, "uiScale", "large")
        chooseDesktopSetting(db, "defaultScreen", DesktopScreen.LIVE_TV.name)
        // A snapshot of all four values, compared again after the simulated restart.
        val chosen = listOf(DesktopUiColors.accent, DesktopUiColors.currentBackground, DesktopUiColors.dark, desktopUiScale.floatValue)
        // Light mode clears dark, and the large scale is 1.2.
        assertEquals(listOf(false, 1.2f), chosen.drop(2))

        // A restart: the palette starts from its defaults, and main() applies what was saved.
        val first = desktopThemePresets(strings).first()
        DesktopUiColors.applyTheme(first.accent, first.background, first.surface, first.glow)
        desktopUiScale.floatValue = 1f
        // Reads the saved theme, background, mode and scale from the database and applies them to
        // the reset objects.
        applyDesktopAppearance(db)
        assertEquals(chosen, listOf(DesktopUiColors.accent, DesktopUiColors.currentBackground, DesktopUiColors.dark, desktopUiScale.floatValue))
        // The start screen comes from the saved defaultScreen value.
        assertEquals(DesktopScreen.LIVE_TV, desktopStartScreen(db))
    }

    @Test
    fun `in light mode the movie and series cards draw their titles in the mode's dark text`() {
        // Set before composing, so the card background and the text colours are the light mode's.
        chooseDesktopSetting(db, "themeMode", "light")
        // The darkest pixel of a card on the light card colour: its grey art and dim subtitle are lighter than the mode's text.
        fun darkestPixel(card: @Composable () -> Unit): Int = ImageComposeScene(180, 300).use { scene ->
            scene.setContent { Box(Modifier.background(DesktopUiColors.card)) { card() } }
            val pixels = scene.render().peekPixels()!!
            (0 until 300).minOf { y -> (0 until 180).minOf { x -> pixels.getColor(x, y).let { (it shr 16 and 0xFF) + (it shr 8 and 0xFF) + (it and 0xFF) } } }
        }
        // Compose's Gray has 0x88 in each channel, a sum of 408, so the art alone can never bring
        // the result under 200.
        val art = ColorPainter(Color.Gray)
        // The other texts are empty, so only the title or the dim subtitle can give a pixel, and
        // the dim subtitle is lighter than the mode's text.
        assertTrue(darkestPixel { MovieCardContent("", "Metropolis", art, "", "") } < 200)
        assertTrue(darkestPixel { SeriesCardContent("", "The Twilight Zone", art, "", "", emptyMap(), strings) } < 200)
    }

    @Test
    fun `the lock needs a PIN, the PIN changes only with the current one, and wrong PINs are throttled`() {
        // One throttle for the whole test, so failed attempts add up across the calls below.
        val throttle = DesktopPinThrottle()
        // A non-null result is the message to show; turning the lock on with no PIN set is refused
        // and leaves it off.
        assertEquals(strings.pinRequired, setDesktopParentalLock(db, strings, true, null, throttle))
        assertFalse(desktopParentalEnabled(db))
        // No PIN exists yet, so null is passed as the current one; a two-digit PIN is refused.
        assertEquals(strings.pinMustBe4, saveDesktopParentalPin(db, strings, null, "12", throttle))
        // A null result means the PIN was saved.
        assertNull(saveDesktopParentalPin(db, strings, null, "1234", throttle))
        // The stored value is not the typed digits but a v2$-prefixed form.
        assertTrue(db.getSetting("parentalPin")!!.startsWith("v2$"))
        // Once a PIN exists, turning the lock on needs no PIN argument.
        assertNull(setDesktopParentalLock(db, strings, true, null, throttle))
        assertTrue(desktopParentalEnabled(db))

        // A wrong current PIN blocks the change.
        assertEquals(strings.profileWrongPin, saveDesktopParentalPin(db, strings, "0000", "5678", throttle))
        assertNull(saveDesktopParentalPin(db, strings, "1234", "5678", throttle))
        // After the change the old PIN counts as wrong. This try and the three below make four
        // wrong ones in a row since the successful change.
        assertEquals(strings.profileWrongPin, setDesktopParentalLock(db, strings, false, "1234", throttle))
        repeat(3) { assertEquals(strings.profileWrongPin, setDesktopParentalLock(db, strings, false, "1111", throttle)) }
        // The fifth wrong PIN in a row starts the wait, which refuses even the right one.
        val wait = strings.pinAttemptsWaitFmt.format(30)
        assertEquals(wait, setDesktopParentalLock(db, strings, false, "1111", throttle))
        assertEquals(wait, setDesktopParentalLock(db, strings, false, "5678", throttle))
        // Both tries after the wait began were refused, so the lock is still on.
        assertTrue(desktopParentalEnabled(db))
    }

    @Test
    fun `clearing the catalogue cache makes the next load ask the provider again`() {
        val provider = ProviderStandIn().start()
        try {
            // Installs a database-backed disk cache on the class, so catalogue loads write to and
            // read from this database.
            DesktopXtreamClient.diskCache = DatabaseCatalogCache(db)
            db.saveXtreamPlaylist("Demo", provider.baseUrl, "demo", "demo")
            val movies = mutableStateOf(emptyList<Map<String, Any?>>())
            // Returns the provider's request count after a full catalogue load, so the counts of
            // two loads can be compared.
            val load = {
                runBlocking { loadDesktopCatalog(db, strings, mutableStateOf(null), mutableStateOf(emptyList()), movies, mutableStateOf(null)) }
                provider.requests.get()
            }
            val first = load()
            // The second load is served from the cache: no new request reaches the provider.
            assertEquals(first, load())
            assertEquals(strings.cacheCleared, clearDesktopCatalogCache(strings))
            // After the cache is cleared, the load asks the provider again, and the 4 movies still
            // arrive.
            assertTrue(load() > first)
            assertEquals(4, movies.value.size)
        } finally {
            provider.stop()
        }
    }

    @Test
    fun `cloud settings that carry the lock or the PIN leave the local ones as they are`() {
        val server = AccountStandIn().start()
        // Set before any DesktopAccountClient is built, so both clients below talk to this server.
        System.setProperty("accountApiUrl", server.baseUrl)
        try {
            runBlocking {
                // A second device with its own database signs up and pushes three settings to the
                // cloud: lock off, PIN 0000 and theme ocean.
                val other = DesktopAccountClient(DesktopDatabase(File(dir, "other"))).also { it.restore() }
                assertNull(other.loginDetailed("dana", "secret1", true))
                listOf("parentalEnabled" to false, "parentalPin" to "0000", "theme" to "ocean").forEach { (k, v) -> pushCloudSetting(other, k, v) }
                // Locally a PIN is set and the lock turned on, each with a fresh throttle; the
                // stored PIN form is kept for the comparison.
                saveDesktopParentalPin(db, strings, null, "1234", DesktopPinThrottle())
                setDesktopParentalLock(db, strings, true, null, DesktopPinThrottle())
                val pin = db.getSetting("parentalPin")
                val client = DesktopAccountClient(db).also { it.restore() }
                // false signs in to the existing account instead of registering it.
                assertNull(client.loginDetailed("dana", "secret1", false))
                // Emitting the signed-in state runs the collector, which hands the cloud settings
                // to applyCloudSettings for this database.
                AccountSettingsCollector(Ref.BooleanRef(), this, client) { applyCloudSettings(db, it) }.emit(client.state.value)
                // The theme is taken from the cloud, but the lock stays true and the PIN keeps its
                // local value.
                assertEquals(listOf("true", pin, "ocean"), listOf("parentalEnabled", "parentalPin", "theme").map { db.getSetting(it) })
            }
        } finally {
            server.stop()
        }
    }
}
