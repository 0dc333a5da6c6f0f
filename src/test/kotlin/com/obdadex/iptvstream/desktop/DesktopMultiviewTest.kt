/*
 * Tests MULTIVIEW's cells. AssignChannelAndClosePicker places a channel in the cell list under a
 * connection limit, and loadMaxConnections reads that limit from the saved source. Two libVLC
 * players then check that sound follows the chosen cell. The sound test captures decoded audio
 * into memory to tell, per player, whether it is silent. It disposes each cell through
 * MultiviewDisposeEffect and waits for the audio executor before tearDown disposes the frames on
 * the event thread.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopM3uClient
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.stubs.ProviderStandIn
import java.awt.event.HierarchyListener
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import javax.swing.JFrame
import javax.swing.SwingUtilities
import com.sun.jna.Pointer
import kotlin.jvm.internal.Ref
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.callback.AudioCallbackAdapter
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** MULTIVIEW's cells, limit and sound against the provider's stand-in (players under Xvfb with libVLC). */
class DesktopMultiviewTest {
    private val provider = ProviderStandIn().start()
    private val dir: File = Files.createTempDirectory("multiview").toFile()
    private val db = DesktopDatabase(dir)
    /**
     * Every frame shown by a test, disposed on the event thread in tearDown.
     */
    private val frames = mutableListOf<JFrame>()

    @AfterTest
    fun tearDown() {
        SwingUtilities.invokeAndWait { frames.forEach { it.dispose() } }
        provider.stop()
        DesktopXtreamClient.invalidateCatalogCaches()
        dir.deleteRecursively()
    }

    /**
     * 20 s deadline polled every 50 ms; check throws IllegalStateException with "timed out" on
     * expiry.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test
    fun `a picked channel fills an open cell and is refused past the limit`() {
        val cells = mutableStateListOf<DesktopMultiviewCell?>()
        val pickerFor = mutableStateOf<Int?>(1)
        val news = DesktopLiveChannelRef("Demo News", "${provider.baseUrl}/live/demo/demo/101.ts", "")
        // Cell 1 on an empty list with limit 2: the list grows to two, with null in cell 0, and
        // the picker closes.
        AssignChannelAndClosePicker(1, news, 2, cells, pickerFor)()
        assertEquals(listOf(null, news), cells.map { it?.channel })
        assertNull(pickerFor.value)
        pickerFor.value = 3
        // Cell 3 is past a limit of 2, so nothing is added, but the picker still closes.
        AssignChannelAndClosePicker(3, news, 2, cells, pickerFor)()
        assertEquals(2, cells.size)
        assertNull(pickerFor.value)
        // A limit of 0 is no limit: the list grows so cell 3 exists.
        AssignChannelAndClosePicker(3, news, 0, cells, pickerFor)()
        assertEquals(news, cells[3]?.channel)
    }

    @Test
    fun `the limit is the xtream account's and an m3u source has none`() {
        db.saveXtreamPlaylist("Demo", provider.baseUrl, "demo", "demo")
        // 2 is the Xtream account's connection limit.
        assertEquals(2, loadMaxConnections(db))
        val channels = DesktopM3uClient().download("${provider.baseUrl}/get.php?username=demo&password=demo")
        db.saveM3uPlaylist("List", "${provider.baseUrl}/list.m3u", channels)
        // With the m3u source saved, the limit reads 0, that is none.
        assertEquals(0, loadMaxConnections(db))
    }

    @Test
    fun `the sound moves from one playing cell to another`() {
        db.saveXtreamPlaylist("Demo", provider.baseUrl, "demo", "demo")
        // The first two channels visible with the current parental setting.
        val channels = loadVisibleLiveChannels(db, desktopParentalEnabled(db)).take(2)
        val audioCell = mutableStateOf(0)
        // applyAudio and the listener need a BoxScope; this one returns every modifier unchanged.
        val box = object : BoxScope {
            override fun Modifier.align(alignment: Alignment) = this
            override fun Modifier.matchParentSize() = this
        }
        // The machine has no sound device: each player hands its samples to memory, where a muted
        // player's come as silence.
        val silent = arrayOfNulls<Boolean>(2)
        val cells = channels.mapIndexed { i, ch ->
            val component = createDesktopMediaPlayer(hardwareAcceleration = false).getOrThrow()
            SwingUtilities.invokeAndWait { frames += JFrame().apply { setSize(320, 180); add(component); isVisible = true } }
            val playing = mutableStateOf(false)
            // Each cell learns whether it is the heard one through a derived state over audioCell.
            val listener = MultiviewCellListener(i, ch, derivedStateOf { audioCell.value == i }, box, playing, mutableStateOf(false))
            component.mediaPlayer().events().addMediaPlayerEventListener(listener)
            // S16N at 48 kHz in stereo: each sample is 2 channels × 2 bytes, hence sampleCount * 4
            // bytes read in the callback.
            component.mediaPlayer().audio().callback("S16N", 48_000, 2, object : AudioCallbackAdapter() {
                override fun play(mediaPlayer: MediaPlayer, samples: Pointer, sampleCount: Int, pts: Long) {
                    // A buffer counts as silent only if every byte is zero; the slot holds the
                    // latest buffer's result.
                    silent[i] = samples.getByteArray(0, sampleCount * 4).all { it == 0.toByte() }
                }
            }, false)
            assertTrue(component.mediaPlayer().media().play(ch.url))
            Triple(component, listener, playing)
        }
        // Waits until both cells play and both have delivered audio at least once.
        waitFor { cells.all { it.third.value } && silent.none { it == null } }
        // As the screen does when the heard cell changes: every cell applies its own state.
        val applyAll = { cells.forEachIndexed { i, c -> box.applyAudio(c.first.mediaPlayer(), audioCell.value == i) } }
        applyAll()
        // Cell 0 is heard, so only cell 1 comes as silence.
        waitFor { silent.toList() == listOf(false, true) }
        audioCell.value = 1
        applyAll()
        // After switching to cell 1 the silence swaps.
        waitFor { silent.toList() == listOf(true, false) }

        cells.forEach { (component, listener, _) ->
            MultiviewDisposeEffect(Ref.BooleanRef(), component.videoSurfaceComponent(), HierarchyListener {}, DisposableEffectScope(),
                component, listener).dispose()
        }
        // The cleanups run in order on the audio executor; the frames go only after them.
        val released = CountDownLatch(1)
        // A marker task queued behind the cleanups, so await returns only after they have run.
        DesktopVlcAudioExecutor.submit { released.countDown() }
        released.await()
    }
}
