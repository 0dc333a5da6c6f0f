/*
 * Tests background downloads end to end. movieUrl saves an Xtream playlist, loads the catalogue
 * into movies and asks movieDownloadUrl for a title's link. startDesktopDownload returns a job
 * whose state, doneBytes, totalBytes and target change while it runs, so each test polls them with
 * waitFor. DesktopDownloads.downloadedFiles and cancel then work on the folder saved in the
 * settings.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.mutableStateOf
import com.obdadex.iptvstream.desktop.DesktopDownloads.State
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import com.obdadex.iptvstream.stubs.ProviderStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The DOWNLOADS jobs against the provider's stand-in (sending media at 100 kB/s), into the folder the setting names. */
class DesktopDownloadsTest {
    private val dir: File = Files.createTempDirectory("downloads").toFile()
    private val provider = ProviderStandIn(catalogue = File(dir, "catalogue.json").apply {
        // The replace only changes the file when it holds exactly that clip_seconds text, and the
        // added throttle keeps downloads running long enough to cancel them part-way.
        writeText(File("stubs/com/obdadex/iptvstream/stubs/provider-catalogue.json").readText()
            .replace("\"clip_seconds\": 6,", "\"clip_seconds\": 6, \"media_bytes_per_second\": 100000,"))
    }).start()
    private val db = DesktopDatabase(File(dir, "app"))
    /**
     * Saved while the test is built, before any download starts, so every target lands under
     * "chosen".
     */
    private val folder = File(dir, "chosen").also { saveDesktopDownloadsDir(db, it) }
    private val movies = mutableStateOf(emptyList<Map<String, Any?>>())

    @AfterTest
    fun tearDown() {
        provider.stop()
        DesktopXtreamClient.invalidateCatalogCaches()
        dir.deleteRecursively()
    }

    /**
     * Each call saves the playlist and reloads the whole catalogue before looking up the title.
     */
    private fun movieUrl(name: String): String = runBlocking {
        db.saveXtreamPlaylist("Demo", provider.baseUrl, "demo", "demo")
        loadDesktopCatalog(db, desktopAppStrings(), mutableStateOf(null), mutableStateOf(emptyList()), movies, mutableStateOf(null))
        // The !! fails the test when a movie has no download link.
        movieDownloadUrl(db, movies.value.first { it["name"] == name })!!
    }

    private fun waitFor(check: () -> Boolean) {
        // Polls every 20 ms for up to 20 seconds; check throws an IllegalStateException saying
        // "timed out" once the deadline passes.
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun `a movie downloads whole into the chosen folder under a safe name, a second copy numbered, newest listed first`() {
        val url = movieUrl("Metropolis")
        val first = startDesktopDownload(db, url, "Metropolis: 1927/Restored?")
        waitFor { first.state != State.RUNNING }
        assertEquals(State.DONE, first.state)
        // The colon and slash become spaces and the question mark leaves nothing. "Metropolis:
        // 1927/Restored?" therefore becomes "Metropolis  1927 Restored.mp4", with two spaces.
        assertEquals(File(folder, "Metropolis  1927 Restored.mp4"), first.target)
        assertTrue(first.totalBytes > 0)
        assertEquals(first.totalBytes, first.target.length())
        val second = startDesktopDownload(db, url, "Metropolis: 1927/Restored?")
        waitFor { second.state != State.RUNNING }
        // The first file already exists, so the second copy gets " (2)" before the extension.
        assertEquals(File(folder, "Metropolis  1927 Restored (2).mp4"), second.target)
        // Back-dating the first file by a minute makes the newest-first order independent of how
        // close the two writes were.
        first.target.setLastModified(System.currentTimeMillis() - 60_000)
        File(folder, "notes.txt").writeText("not a video")
        // The .txt file is left out of the listing.
        assertEquals(listOf(second.target, first.target), DesktopDownloads.downloadedFiles(folder))
    }

    @Test
    fun `a download cancelled part-way leaves no partial file, two running ones of one title get two files, and an HLS link is refused`() {
        val (nosferatu, metropolis) = movieUrl("Nosferatu") to movieUrl("Metropolis")
        val task = startDesktopDownload(db, nosferatu, "Nosferatu")
        // Another movie under the same title is numbered at once, while the first download is
        // still running, so the name is taken before its file is complete.
        val other = startDesktopDownload(db, metropolis, "Nosferatu")
        assertEquals(File(folder, "Nosferatu (2).mp4"), other.target)
        // Waiting for bytes on both makes the cancels land part-way through.
        waitFor { task.doneBytes > 0 && other.doneBytes > 0 }
        DesktopDownloads.cancel(task.url)
        DesktopDownloads.cancel(other.url)
        // Partial files are removed after cancel returns, hence the wait.
        waitFor { !task.target.exists() && !other.target.exists() }
        assertEquals(State.CANCELLED, task.state)
        assertTrue(task.doneBytes < task.totalBytes)
        // An .m3u8 link fails at once, so its state is checked without waiting, and it creates no
        // file.
        val hls = startDesktopDownload(db, "${provider.baseUrl}/live/demo/demo/101.m3u8", "Demo News")
        assertEquals(State.FAILED, hls.state)
        assertEquals(desktopAppStrings().downloadHlsUnsupported, hls.error)
        assertFalse(hls.target.exists())
        // The cancelled files are gone and the HLS job wrote nothing, so the listing is empty.
        assertEquals(emptyList(), DesktopDownloads.downloadedFiles(folder))
    }
}
