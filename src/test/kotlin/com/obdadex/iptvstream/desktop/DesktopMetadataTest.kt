/*
 * Checks rating badges and the details path against the metadata gateway server. The gateway's
 * JSON is copied with a single text replacement and served from the temp directory, and client is
 * a DesktopTmdbClient over the test database and that gateway. The first test loads the movie
 * catalogue from a provider and runs DesktopRatingEnricher over it, first with the batch path and
 * then with per-id lookups. The second loads movie and series details, then opens them again and
 * checks that the gateway's request count has not moved.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.mutableStateOf
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import com.obdadex.iptvstream.stubs.MetadataGatewayStandIn
import com.obdadex.iptvstream.stubs.ProviderStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Rating badges and the details path against the metadata gateway's stand-in. */
class DesktopMetadataTest {
    /**
     * Declared before the fields that write the gateway file and the database into it.
     */
    private val dir: File = Files.createTempDirectory("metadata").toFile()
    private val db = DesktopDatabase(File(dir, "app"))
    // Nosferatu with too few votes for a badge.
    private val data = File(dir, "gateway.json").apply {
        // replace works on the raw text, so every occurrence of that digit run in the file
        // changes, including inside longer numbers.
        writeText(File("stubs/com/obdadex/iptvstream/stubs/metadata-gateway.json").readText().replace("2312", "12"))
    }
    /**
     * Started after data is written, so it serves the altered file.
     */
    private val gateway = MetadataGatewayStandIn(data = data).start()
    private val client = DesktopTmdbClient(db, gateway.baseUrl)

    @AfterTest
    fun tearDown() {
        gateway.stop()
        DesktopXtreamClient.invalidateCatalogCaches()
        dir.deleteRecursively()
    }

    private fun waitFor(check: () -> Boolean) {
        // A 20 s deadline polled every 50 ms; on expiry check throws IllegalStateException with
        // "timed out".
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test
    fun `the batch fills the badges of the titles the gateway knows, and per-id lookups take over when it has no batch path`() {
        // The provider is only needed for the catalogue load and is stopped in finally even if the
        // load throws.
        val provider = ProviderStandIn().start()
        val movies = mutableStateOf(emptyList<Map<String, Any?>>())
        try {
            db.saveXtreamPlaylist("Demo", provider.baseUrl, "demo", "demo")
            runBlocking {
                loadDesktopCatalog(db, desktopAppStrings(), mutableStateOf(null), mutableStateOf(emptyList()), movies, mutableStateOf(null))
            }
        } finally {
            provider.stop()
        }
        // A series the gateway cannot rate, added to the loaded movies.
        val starTrek = mapOf<String, Any?>("series_id" to "302", "name" to "Star Trek", "tmdb_id" to "253")
        val shown = movies.value + starTrek
        // Runs in the background, so the test polls below.
        DesktopRatingEnricher.start(db, client, shown)
        // rating turns non-null once an item has been looked up, even where desktopEffectiveRating
        // then gives null (no badge).
        waitFor { shown.all { DesktopRatingEnricher.rating(it) != null } }
        // Two nulls: the film whose vote count was cut, and the series id 253 the gateway has no
        // details for (see the null lookup below).
        assertEquals<Map<Any?, Double?>>(mapOf("Metropolis" to 8.1, "The General" to 8.0, "Nosferatu" to null, "Night of the Living Dead" to 7.5, "Star Trek" to null),
            shown.associate { it["name"] to desktopEffectiveRating(it) })

        // With no batch path, the enricher falls back to one lookup per id.
        gateway.batchSupported = false
        val twilightZone = mapOf<String, Any?>("series_id" to "301", "name" to "The Twilight Zone", "tmdb_id" to "6357")
        DesktopRatingEnricher.start(db, client, listOf(twilightZone))
        waitFor { DesktopRatingEnricher.rating(twilightZone) != null }
        // 8.3 comes from a per-id lookup.
        assertEquals(8.3, desktopEffectiveRating(twilightZone))
    }

    @Test
    fun `details come from the gateway with cast and director, and from the offline index with the same certification and runtime on the next open`() {
        val movie = mapOf<String, Any?>("stream_id" to "201", "name" to "Metropolis", "year" to "1927", "tmdb_id" to "19")
        val first = runBlocking { loadMovieMetadata(db, client, movie) }!!
        // Runtime is compared as text, so 153 is "153".
        assertEquals(listOf("Fritz Lang", "Alfred Abel, Gustav Fröhlich, Brigitte Helm, Rudolf Klein-Rogge", "PG", "Drama, Science Fiction", "153"),
            listOf(first.director, first.cast, first.certification, first.genres, first.runtimeMinutes.toString()))
        val series = mapOf<String, Any?>("series_id" to "301", "name" to "The Twilight Zone", "year" to "1959", "tmdb_id" to "6357")
        val show = loadSeriesMetadata(db, client, series)!!
        assertEquals(listOf("John Brahm", "Rod Serling", "TV-PG"), listOf(show.director, show.cast, show.certification))
        // An id the gateway cannot answer gives null rather than empty details.
        assertNull(loadSeriesMetadata(db, client, mapOf("series_id" to "302", "name" to "Star Trek", "year" to "1966", "tmdb_id" to "253")))

        // The next open answers from the offline index, with the certification and episode runtime from the client's cache.
        val requests = gateway.requests.get()
        val again = runBlocking { loadMovieMetadata(db, client, movie) }!!
        assertEquals(listOf(first.overview, first.director, first.cast, first.genres, first.certification, first.runtimeMinutes),
            listOf(again.overview, again.director, again.cast, again.genres, again.certification, again.runtimeMinutes))
        val showAgain = loadSeriesMetadata(db, client, series)!!
        // Certification and episode runtime (25) must survive the reopen, not just the indexed
        // fields.
        assertEquals(listOf("John Brahm", "TV-PG", 25), listOf(showAgain.director, showAgain.certification, showAgain.episodeRuntime))
        // An unchanged count means both reopens made no gateway request.
        assertEquals(requests, gateway.requests.get())
    }
}
