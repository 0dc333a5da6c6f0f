/*
 * Plays the provider's media through libVLC players and exercises the player's Swing overlay. The
 * tests cover playback controls and what dispose saves, when overlay controls accept clicks, and
 * the episode strip. They also check the JSON posted to a local presence server at the start and
 * end of play, and how loadPlayerHistoryEntry matches a url and a profile. Every window shown goes
 * into frames, so tearDown can dispose them on the event thread before stopping the provider and
 * deleting the temp directory.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowState
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import com.obdadex.iptvstream.stubs.LoopbackHttpServer
import com.obdadex.iptvstream.stubs.ProviderStandIn
import java.awt.event.HierarchyListener
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The player with libVLC under a display (CI runs it under Xvfb), playing the stand-in's media. */
class DesktopPlayerTest {
    private val provider = ProviderStandIn().start()
    private val dir: File = Files.createTempDirectory("player").toFile()
    private val db = DesktopDatabase(dir)
    private val strings = desktopAppStrings()
    private val frames = mutableListOf<JFrame>()

    @AfterTest
    fun tearDown() {
        SwingUtilities.invokeAndWait { frames.forEach { it.dispose() } }
        provider.stop()
        dir.deleteRecursively()
    }

    /**
     * Polls every 50 ms until check holds; past timeoutMs, check throws IllegalStateException with
     * "timed out".
     */
    private fun waitFor(timeoutMs: Long = 20_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test
    fun `a movie plays, pauses, seeks, and its resume point and volume are kept`() = runBlocking {
        val url = "${provider.baseUrl}/movie/demo/demo/201.mp4"
        // Hardware decoding off; getOrThrow fails the test if no player can be made.
        val component = createDesktopMediaPlayer(hardwareAcceleration = false).getOrThrow()
        SwingUtilities.invokeAndWait {
            frames += JFrame().apply { setSize(640, 360); add(component); isVisible = true }
        }
        val mp = component.mediaPlayer()
        val playing = mutableStateOf(false)
        val buffering = mutableStateOf(true)
        val failed = mutableStateOf(false)
        val started = mutableStateOf(false)
        val position = mutableStateOf(0L)
        val duration = mutableStateOf(0L)
        // The listener writes player events into these six states; the trailing callback is left
        // empty.
        val listener = MediaStateListener(playing, buffering, failed, started, position, duration) {}
        mp.events().addMediaPlayerEventListener(listener)
        val volume = mutableStateOf(100)
        // Shares the listener's position and duration states, so seekTo can turn a fraction into a
        // time.
        val actions = PlayerActions(mp, strings, playing, volume, mutableStateOf(false), mutableStateOf("auto"),
            mutableStateOf(1f), position, duration, false, db, { component.size }) {}

        assertTrue(mp.media().play(url))
        // Waits for play and more than 300 ms of progress.
        waitFor { playing.value && position.value > 300 }
        // The media runs about 6 s, so 5–7 s is accepted.
        assertTrue(duration.value in 5_000..7_000)

        actions.togglePlay()
        waitFor { !playing.value }
        val pausedAt = position.value
        Thread.sleep(400)
        // After 400 ms the player's own time must still equal the last position the listener saw.
        assertEquals(pausedAt, mp.status().time(), "a paused player does not advance")
        // Half of about 6 s is about 3 s; 2.5–3.5 s is accepted.
        actions.seekTo(0.5f)
        waitFor { mp.status().time() in 2_500L..3_500L }
        actions.setVolume(135)
        // Asking for 135 leaves the state at 100.
        assertEquals(100, volume.value)
        // 35 is the volume dispose must save.
        actions.setVolume(35)

        // Disposing the playback writes the history entry and the volume.
        PlaybackDisposable(Ref.BooleanRef(), component.videoSurfaceComponent(), HierarchyListener {}, component, listener, false,
            { false }, DisposableEffectScope(), position, duration, started, db, "Metropolis", "", url,
            mutableStateOf(emptyList()), mutableStateOf(null)).dispose()

        val entry = loadPlayerHistoryEntry(db, url)!!
        // The upper bound is 3.6 s rather than 3.5 s, to allow playback past the seek before
        // dispose.
        assertTrue((entry["positionMs"] as Long) in 2_500L..3_600L)
        assertEquals("video", entry["type"])
        // Saved as (volume, muted).
        assertEquals(35 to false, loadPlayerVolume(db))
    }

    /** Bars over a 1280x800 panel, with the episode cards given and two callbacks recorded. */
    private fun barsPanel(cards: List<PlayerBarsOverlay.EpisodeCard>, onTogglePlay: () -> Unit, onSelectEpisode: (Int) -> Unit): Pair<PlayerBarsOverlay, JComponent> {
        // Built on the event thread; the var carries it out of invokeAndWait.
        var bars: PlayerBarsOverlay? = null
        SwingUtilities.invokeAndWait {
            // A fixed BarState: hasNext only with more than one card, and hasEpisodes with any.
            bars = PlayerBarsOverlay(
                owner = null,
                state = {
                    PlayerBarsOverlay.BarState(title = "T", status = "", failed = false, buffering = false, playing = true,
                        live = false, positionMs = 1_000, durationMs = 6_000, volume = 50, muted = false, favorite = false,
                        hasPrev = false, hasNext = cards.size > 1, hasEpisodes = cards.isNotEmpty(), fullscreen = false)
                },
                onBack = {}, onTogglePlay = onTogglePlay, onSeekBack = {}, onSeekForward = {}, onPrevEpisode = {}, onNextEpisode = {},
                onSeek = {}, onVolume = {}, onToggleMute = {}, episodes = { cards to 0 },
                onSelectEpisode = onSelectEpisode, onAudio = {}, onSubtitles = {}, onFavorite = {}, onFullscreen = {}, onRetry = {},
                onActivity = { _, _, _ -> }, onVideoDoubleClick = {},
            )
            // The same 1280x800 as the image paint draws into, so pixel and click coordinates
            // match.
            bars!!.contentPane.setSize(1280, 800)
        }
        return bars!! to bars!!.contentPane as JComponent
    }

    private fun press(panel: JComponent, x: Int, y: Int) = SwingUtilities.invokeAndWait {
        // A click made of a press and a release at the same point, dispatched straight to the
        // panel.
        panel.dispatchEvent(MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1))
        panel.dispatchEvent(MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1))
    }

    /**
     * Paints the panel on the event thread into an ARGB image and returns the image for pixel
     * reads.
     */
    private fun paint(panel: JComponent) = BufferedImage(1280, 800, BufferedImage.TYPE_INT_ARGB).also { img ->
        SwingUtilities.invokeAndWait { panel.paint(img.createGraphics()) }
    }

    @Test
    fun `a control can be clicked only once the bars have painted it`() {
        var plays = 0
        val (bars, panel) = barsPanel(emptyList(), { plays++ }, {})
        // Before any paint, a press at the play control's spot does nothing.
        press(panel, 40, 758)
        assertEquals(0, plays)
        paint(panel)
        // After one paint the same spot reaches onTogglePlay.
        press(panel, 40, 758)
        assertEquals(1, plays)
        SwingUtilities.invokeAndWait { bars.dispose() }
    }

    @Test
    fun `the open episode strip draws the thumbnails and a tap on a card plays that episode`() {
        var selected = -1
        val cards = (1..3).map { PlayerBarsOverlay.EpisodeCard("S01 · E0$it", "Episode $it", "${provider.baseUrl}/art/episode-$it.png") }
        val (bars, panel) = barsPanel(cards, {}, { selected = it })
        bars.stripOpen = true
        // The first paints start the thumbnail downloads; card 0's thumbnail is centred near (88, 633).
        waitFor(10_000) {
            val c = java.awt.Color(paint(panel).getRGB(88, 633))
            // A pixel counts as drawn art once its channels differ by more than 40, e.g. (200,
            // 120, 60) gives 140, while a grey gives 0.
            maxOf(c.red, c.green, c.blue) - minOf(c.red, c.green, c.blue) > 40
        }
        // This spot falls on the second card, index 1.
        press(panel, 230, 640)
        assertEquals(1, selected)
        SwingUtilities.invokeAndWait { bars.dispose() }
    }

    @Test
    fun `a play tells the presence service when it starts and when it ends`() {
        val beats = LinkedBlockingQueue<JsonObject>()
        // Each request body is parsed as a JSON object and queued; the reply is 200 with no body
        // (length -1).
        val presence = LoopbackHttpServer(0, "presence", 1) { ex ->
            beats += JsonParser.parseString(ex.requestBody.readBytes().decodeToString()).asJsonObject
            ex.sendResponseHeaders(200, -1)
        }.apply { start() }
        // Set before the screen is composed.
        System.setProperty("presenceUrl", presence.baseUrl)
        // A signed-in premium account, set here alone: the account stand-in has free accounts only.
        db.setSetting("account_token", "token")
        db.setSetting("account_user", """{"id":"1","name":"Ada","email":"","premium":true}""")
        val client = DesktopAccountClient(db).apply { restore() }
        val player = DesktopPlayerState()
        // Sets the stream url the screen will play.
        player.play("${provider.baseUrl}/movie/demo/demo/201.mp4", "Metropolis", "", false, DesktopScreen.MOVIES, mutableStateOf(DesktopScreen.MOVIES))
        try {
            SwingUtilities.invokeAndWait {
                frames += ComposeWindow().apply {
                    setSize(800, 450)
                    setContent { DesktopPlayerScreen(db, strings, player, window, WindowState(), client, "Ada") {} }
                    isVisible = true
                }
            }
            // Up to 30 s for the heartbeat sent when play starts.
            val started = assertNotNull(beats.poll(30, TimeUnit.SECONDS))
            // Fields read as text, in the order playing, title, kind, profile.
            assertEquals(listOf("true", "Metropolis", "movie", "Ada"), listOf("playing", "title", "kind", "profile").map { started[it]?.asString })
            // Clearing the stream url on the event thread ends the play and triggers the second
            // heartbeat.
            SwingUtilities.invokeAndWait { player.streamUrl.value = "" }
            val stopped = assertNotNull(beats.poll(30, TimeUnit.SECONDS))
            // The end heartbeat has playing false and no title.
            assertEquals(listOf("false", null), listOf("playing", "title").map { stopped[it]?.asString })
        } finally {
            // Cleared in finally so other tests never see this address.
            System.clearProperty("presenceUrl")
            presence.stop()
        }
    }

    @Test
    fun `the history entry of a stream keeps its tracks`() = runBlocking {
        val url = "${provider.baseUrl}/movie/demo/demo/202.mkv"
        db.recordHistory("video", "The General", "", url, 4_000, 6_000)
        // A url that only extends the first must not be matched by the lookup below.
        db.recordHistory("video", "Other", "", "$url?x", 1_000, 6_000)
        // Audio track "2" and subtitle track "-1" for the first url.
        db.saveTrackSelection(url, "2", "-1")
        val entry = loadPlayerHistoryEntry(db, url)!!
        // The entry joins the history row with the saved track choice.
        assertEquals(listOf("The General", 4_000L, "2", "-1"), listOf(entry["name"], entry["positionMs"], entry["audioTrack"], entry["subtitleTrack"]))
        db.setActiveProfileId("other")
        // History is per profile: another profile finds no entry.
        assertEquals(null, loadPlayerHistoryEntry(db, url))
    }
}
