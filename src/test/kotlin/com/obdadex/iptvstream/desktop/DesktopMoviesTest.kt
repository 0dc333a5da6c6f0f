/*
 * Drives the movie and series catalogue helpers against the provider server. loadDesktopCatalog
 * and loadDesktopSeriesCatalog fill the categories and movies states. filteredMovies and
 * VisibleSeriesLoader narrow those rows by category, genre, sort and parental lock, while
 * startMoviePlayback and playSeriesEpisode write the chosen stream into a DesktopPlayerState. In
 * the series tests the same movies state holds series rows. tearDown stops the provider, clears
 * the Xtream catalogue caches and deletes the temp directory.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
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

/** The MOVIES and SERIES jobs against the provider's stand-in, through the loader, filter and launcher the screen uses. */
class DesktopMoviesTest {
    private val dir: File = Files.createTempDirectory("movies").toFile()
    private val provider = ProviderStandIn().start()
    private val db = DesktopDatabase(File(dir, "app"))
    private val strings = desktopAppStrings()
    private val categories = mutableStateOf(emptyList<Map<String, Any?>>())
    private val movies = mutableStateOf(emptyList<Map<String, Any?>>())

    @AfterTest
    fun tearDown() {
        provider.stop()
        DesktopXtreamClient.invalidateCatalogCaches()
        dir.deleteRecursively()
    }

    /**
     * Saves the Xtream playlist on every call, then loads categories and movies from it.
     */
    private fun loadCatalog() = runBlocking {
        db.saveXtreamPlaylist("Demo", provider.baseUrl, "demo", "demo")
        loadDesktopCatalog(db, strings, mutableStateOf(null), categories, movies, mutableStateOf(null))
    }

    /**
     * Titles in list order, so the assertions check the sort as well as the contents.
     */
    private fun names(list: List<Map<String, Any?>>) = list.map { it["name"] }

    @Test
    fun `a movie chosen from its category opens the player on its vod url in its own container`() {
        loadCatalog()
        // Category "10" by id and name, unlocked, no restricted ids or genre, sorted A–Z.
        val silent = filteredMovies(movies.value, "10", "Silent Classics", false, emptySet(), null, emptyList(), emptyList(), DesktopMediaSort.TITLE_AZ)
        assertEquals(listOf("Metropolis", "The General"), names(silent))
        val player = DesktopPlayerState()
        val screen = mutableStateOf(DesktopScreen.MOVIES)
        runBlocking {
            // The first lambda is a gate; calling its onAllowed at once lets playback start
            // without a prompt.
            startMoviePlayback({ _, _, _, _, onAllowed -> onAllowed() }, silent[1], strings, db, mutableStateOf(""),
                player.returnScreen, player.isLive, player.series, player.title, player.logo, player.startPositionMs,
                player.streamUrl, player.variants, player.variantIndex, screen)
        }
        // Built as base/movie/user/password/streamId.extension; .mkv is this movie's own
        // container.
        assertEquals("${provider.baseUrl}/movie/demo/demo/202.mkv", player.streamUrl.value)
        assertEquals("The General", player.title.value)
        assertEquals(DesktopScreen.PLAYER, screen.value)
        assertEquals(0, player.variantIndex.intValue)
    }

    @Test
    fun `genre, sort order and the parental lock narrow the grid`() {
        loadCatalog()
        // A locked grid is given the restricted category ids {"11"}; an unlocked one gets none.
        fun shown(genre: String?, sort: DesktopMediaSort, locked: Boolean = false) = names(filteredMovies(movies.value, null, null, locked,
            if (locked) setOf("11") else emptySet(), genre, emptyList(), emptyList(), sort))
        // Rating and newest-first give opposite orders for the same two horror titles.
        assertEquals(listOf("Nosferatu", "Night of the Living Dead"), shown("Horror", DesktopMediaSort.RATING))
        assertEquals(listOf("Night of the Living Dead", "Nosferatu"), shown("Horror", DesktopMediaSort.YEAR_NEWEST))
        assertEquals(listOf("The General"), shown("Comedy", DesktopMediaSort.TITLE_AZ))
        // The lock removes category 11's titles and leaves category 10's two.
        assertEquals(listOf("Metropolis", "The General"), shown(null, DesktopMediaSort.TITLE_AZ, locked = true))
    }

    @Test
    fun `with no source the series screen ends its loading`() = runBlocking {
        val loading = mutableStateOf(true)
        // No playlist has been saved, yet loading must still turn false.
        loadDesktopSeriesCatalog(db, strings, mutableStateOf(emptyList()), categories, movies, loading, mutableStateOf(null))
        assertEquals(false, loading.value)
    }

    @Test
    fun `series genres, sort order and the parental lock narrow the series grid`() = runBlocking {
        db.saveXtreamPlaylist("Demo", provider.baseUrl, "demo", "demo")
        loadDesktopSeriesCatalog(db, strings, mutableStateOf(emptyList()), categories, movies, mutableStateOf(true), mutableStateOf(null))
        // The same state object, seen with the element type the series helpers take; the cast is
        // not checked at runtime.
        @Suppress("UNCHECKED_CAST") val series = movies as MutableState<List<Map<String, Any>>>
        val genres = loadSeriesGenres(db, series)
        // Genres come back lower-case, in this order.
        assertEquals(listOf("drama", "mystery", "science fiction", "adventure"), genres)
        val genre = mutableStateOf<String?>(null)
        val sort = mutableStateOf(DesktopMediaSort.RATING)
        // Each call builds a new loader from the current genre and sort states, so changing them
        // between calls changes the result.
        suspend fun shown(locked: Boolean = false) = names(VisibleSeriesLoader(series, null, mutableStateOf(null), locked,
            if (locked) setOf("20") else emptySet(), desktopGenreCategoryIds(categories.value, genre.value), emptyList(), genre, sort).load())
        assertEquals(listOf("The Twilight Zone", "Star Trek"), shown())
        sort.value = DesktopMediaSort.YEAR_NEWEST
        assertEquals(listOf("Star Trek", "The Twilight Zone"), shown())
        // Restricted category "20" removes the other series and leaves one.
        assertEquals(listOf("Star Trek"), shown(locked = true))
        // genres[0] is "drama".
        genre.value = genres[0]
        assertEquals(listOf("The Twilight Zone"), shown())
    }

    @Test
    fun `an episode of a series opens the player with the whole series queued in season order`() {
        db.saveXtreamPlaylist("Demo", provider.baseUrl, "demo", "demo")
        val player = DesktopPlayerState()
        // Preset before the call: index 3 in the queue of five (seasons 1, 1, 1, 2, 2) is season
        // 2's first episode, which the url, title and season then show.
        player.episodeIndex.intValue = 3
        runBlocking {
            playSeriesEpisode(mapOf("series_id" to "301", "name" to "The Twilight Zone"), 0, db, player.episodeIndex,
                player.episodeQueue, player.series, player.season, player.title, player.logo, player.variantIndex,
                player.startPositionMs, player.streamUrl)
        }
        assertEquals(listOf("1", "1", "1", "2", "2"), player.episodeQueue.value.map { it.season })
        assertEquals("${provider.baseUrl}/series/demo/demo/3021.mkv", player.streamUrl.value)
        assertEquals("S02 · E01 · King Nine Will Not Return", player.title.value)
        assertEquals("2", player.season.value)
    }
}
