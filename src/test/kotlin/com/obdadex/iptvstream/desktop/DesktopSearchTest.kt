/*
 * Checks SEARCH result building and the person view against a provider server and a metadata
 * gateway that each test instance starts from edited copies of JSON files under stubs/. Each test
 * first loads the home catalogue through DesktopAppState. It then passes the movies and series
 * pair, the query, genre, sort and type states and the live channel list to buildSearchSections,
 * which returns titled sections of item maps. The altIds, altTitles and people fields are shared
 * state: loadDesktopSearchAlternatives fills them, and buildSearchSections reads the first two.
 * tearDown stops both servers, clears the class-wide Xtream catalogue caches and deletes the
 * temporary directory.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.mutableStateOf
import com.google.gson.JsonObject
import com.google.gson.JsonParser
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

/** SEARCH's sections and alternatives and the person view's titles, against the provider's and the gateway's stand-ins. */
@Suppress("UNCHECKED_CAST")
class DesktopSearchTest {
    /**
     * Declared first because the property initialisers below run in declaration order and write
     * their JSON files into this directory; the database lives here too.
     */
    private val dir: File = Files.createTempDirectory("search").toFile()
    /**
     * lockedCatalogue() runs during construction, so the server has the extra Adult category from
     * its first request on.
     */
    private val provider = ProviderStandIn(catalogue = lockedCatalogue()).start()
    // Nosferatu rated highest, and a Fritz Lang film the source does not carry.
    private val gateway = MetadataGatewayStandIn(data = File(dir, "gateway.json").apply {
        // The path is relative, so it resolves against the working directory, and the test must
        // run from the folder that holds stubs/. The replacement works on the raw text, so every
        // "7.7" in the file changes, not one chosen field.
        val json = JsonParser.parseString(File("stubs/com/obdadex/iptvstream/stubs/metadata-gateway.json").readText().replace("7.7", "9.4")).asJsonObject
        // This entry's title appears nowhere in the provider catalogue, which is why the person
        // test expects it marked notInCatalog.
        json.getAsJsonObject("movie").add("5998", JsonParser.parseString(
            """{"title":"Dr. Mabuse the Gambler","date":"1922-04-27","vote_average":7.6,"vote_count":400,"director":"Fritz Lang"}"""))
        writeText(json.toString())
    }).start()
    private val db = DesktopDatabase(File(dir, "app"))
    /**
     * Shares the test database and sends every metadata request to the gateway's baseUrl.
     */
    private val client = DesktopTmdbClient(db, gateway.baseUrl)
    private val strings = desktopAppStrings()
    /**
     * Filled by loadDesktopSearchAlternatives and read by buildSearchSections; while empty they
     * add no matches, as in the first test.
     */
    private val altIds = mutableStateOf(emptySet<Int>())
    private val altTitles = mutableStateOf(emptySet<String>())
    private val people = mutableStateOf(emptyList<DesktopTmdbClient.PersonHit>())

    /** The stand-in's catalogue plus an "Adult" live category with one channel of a plain name. */
    private fun lockedCatalogue(): File {
        val json = JsonParser.parseString(File("stubs/com/obdadex/iptvstream/stubs/provider-catalogue.json").readText()).asJsonObject
        // Category id 9 is new to the catalogue; the channel added below refers to it through its
        // category field.
        json.getAsJsonArray("live_categories").add(JsonObject().apply { addProperty("id", 9); addProperty("name", "Adult") })
        json.getAsJsonArray("live").add(JsonParser.parseString(
            """{"id":109,"num":9,"name":"Late Night","category":9,"epg_id":"late.night","archive_days":0,"shows":["Late Show"]}"""))
        // Written beside the gateway file, so tearDown's recursive delete removes both.
        return File(dir, "catalogue.json").apply { writeText(json.toString()) }
    }

    @AfterTest
    fun tearDown() {
        provider.stop()
        gateway.stop()
        // These caches belong to the class, not to an instance, so without this a later test could
        // be served this test's catalogue.
        DesktopXtreamClient.invalidateCatalogCaches()
        dir.deleteRecursively()
    }

    /** The source's catalogue as the program loads it at start. */
    private fun catalog() = runBlocking {
        // this is the runBlocking scope, so the state's work belongs to the blocking call; the
        // playlist is saved first, under the same name that loadHomeCatalog is given.
        DesktopAppState(db, this).apply {
            db.saveXtreamPlaylist("Demo", provider.baseUrl, "demo", "demo")
            loadHomeCatalog("Demo")
        }.homeCatalog.value
    }

    /**
     * Drops each section's title and keeps its items' names in order, so one assertion checks both
     * which sections appear and the order of their items.
     */
    private fun names(sections: List<Pair<String, List<Map<String, Any?>>>>) = sections.map { (_, items) -> items.map { it["name"] } }

    @Test
    fun `sections match leniently, filter by genre and type, sort four ways and keep locked channels out`() {
        // Without TMDB ids the process-wide rating enricher has no say; ratings come from the visible cards' lookups.
        val full = catalog()
        val catalog = full.first.map { it - "tmdb_id" } to full.second.map { it - "tmdb_id" }
        // Held in a state so the locked reload near the end can swap the channels while search
        // keeps reading the same holder.
        val live = mutableStateOf(runBlocking { loadDesktopSearchLiveChannels(db, strings, parentalLocked = false) })
        fun search(query: String, genre: String? = null, sort: String = "relevance", type: String = "all", locked: Boolean = false) =
            buildSearchSections(catalog as Pair<List<Map<String, Any>>, List<Map<String, Any>>>, mutableStateOf(query), mutableStateOf(genre),
                locked, altIds, altTitles, mutableStateOf(sort), live, strings, mutableStateOf(type))
        // Case and the accent are both ignored; the series and live sections have no hit and are
        // left out rather than returned empty.
        assertEquals(listOf(listOf<Any?>("Metropolis")), names(search("METROPOLÍS")))
        // Matching also finds "the" inside words: Night of the Living Dead among the movies, and
        // Demo Weather among the live channels through "Weather". Sections come in the order
        // movies, series, live.
        assertEquals(listOf(listOf("The General", "Night of the Living Dead"), listOf("The Twilight Zone"), listOf("Demo Weather")), names(search("the")))
        assertEquals(listOf(listOf<Any?>("The Twilight Zone")), names(search("the", genre = "Drama")))
        assertEquals(listOf(listOf<Any?>("Demo Weather")), names(search("the", type = "live")))
        // An empty query does not hide everything: the genre alone picks the two Horror movies.
        assertEquals(listOf(listOf<Any?>("Nosferatu", "Night of the Living Dead")), names(search("", genre = "Horror")))

        // single() fails unless type "movies" yields exactly one section; "e" occurs in all four
        // movie names.
        val movies = { sort: String -> names(search("e", sort = sort, type = "movies")).single() }
        assertEquals(listOf("Metropolis", "The General", "Nosferatu", "Night of the Living Dead"), movies("relevance"))
        // Name order keeps the leading article, so The General sorts under T and comes last.
        assertEquals(listOf("Metropolis", "Night of the Living Dead", "Nosferatu", "The General"), movies("name"))
        assertEquals(listOf("Night of the Living Dead", "Metropolis", "The General", "Nosferatu"), movies("year"))
        // Rows 0 (top) and 1 (header), then the four cards come into view: their gateway ratings sort them.
        runBlocking { SearchSectionCollector(false, mutableStateOf(search("e", type = "movies")), client).emit((0..5).toList()) }
        assertEquals(listOf("Nosferatu", "Metropolis", "The General", "Night of the Living Dead"), movies("rating"))

        assertEquals(listOf(listOf<Any?>("Late Night")), names(search("late")))
        // Reloaded with the lock on, and locked = true is passed as well: the Adult channel goes,
        // and with it the whole live section, so no sections are left.
        live.value = runBlocking { loadDesktopSearchLiveChannels(db, strings, parentalLocked = true) }
        assertEquals(emptyList(), names(search("late", locked = true)))
    }

    @Test
    fun `an original title through the gateway brings in the catalogue item, and a name brings the people rail`() {
        // Unlike the first test, the items keep their tmdb_id here, so an alternative id from the
        // gateway can point at a catalogue item.
        val catalog = catalog() as Pair<List<Map<String, Any>>, List<Map<String, Any>>>
        // Symphonie appears in no catalogue name; the gateway's answer fills altIds and altTitles,
        // and through them Nosferatu matches.
        runBlocking { loadDesktopSearchAlternatives(client, "Symphonie", db, altIds, altTitles, people) }
        val sections = buildSearchSections(catalog, mutableStateOf("Symphonie"), mutableStateOf(null), false, altIds, altTitles,
            mutableStateOf("relevance"), mutableStateOf(emptyList()), strings, mutableStateOf("all"))
        assertEquals(listOf(listOf<Any?>("Nosferatu")), names(sections))
        // The same call with a person's name fills people, each hit with its name and department.
        runBlocking { loadDesktopSearchAlternatives(client, "lang", db, altIds, altTitles, people) }
        assertEquals(listOf("Fritz Lang" to "Directing"), people.value.map { it.name to it.department })
    }

    @Test
    fun `a person's titles the source carries open, those it lacks or of another year don't, and locked ones are left out`() {
        val catalog = catalog()
        // Holds the person being browsed; a click that plays a title clears it to null, which is
        // checked after the click.
        val browse = mutableStateOf<Pair<String, Boolean>?>("Fritz Lang" to true)
        var played: Any? = null
        fun titles(catalog: Pair<List<Map<String, Any?>>, List<Map<String, Any?>>>, locked: Boolean = false) = runBlocking {
            // The first lambda records the played item's name so the click can be checked.
            buildPersonBrowseItems(catalog, db, "Fritz Lang", true, client, locked, strings, { played = it["name"] }, {}, browse)
        }
        val items = titles(catalog)
        // Metropolis is in the catalogue and gets the movie type as its note; Dr. Mabuse the
        // Gambler is known only to the gateway and gets notInCatalog.
        assertEquals(listOf("Metropolis" to strings.typeMovie, "Dr. Mabuse the Gambler" to strings.notInCatalog), items.map { it.title to it.note })
        // A title the source lacks has no click action at all, not an action that fails.
        assertEquals(null, items[1].onClick)
        items[0].onClick!!()
        assertEquals("Metropolis" to null, played to browse.value)

        // Another film of the same name, with no TMDB id and a year far off, is not Lang's, nor is one whose name cleans to nothing.
        val remake = mapOf<String, Any?>("stream_id" to "290", "name" to "Metropolis", "year" to "2001")
        val bonus = mapOf<String, Any?>("stream_id" to "291", "name" to "[Bonus]")
        // With only these two maps as movies, neither counts as Lang's Metropolis, so both rows
        // have no click action.
        assertEquals(listOf(null, null), titles(listOf(remake, bonus) to catalog.second).map { it.onClick })
        // A copy of Metropolis with an Adult category_name replaces it; the other movies pass
        // through unchanged.
        val adult = catalog.first.map { if (it["name"] == "Metropolis") it + ("category_name" to "Adult") else it }
        // With locked set, the Adult-marked Metropolis is dropped outright rather than shown
        // without a click, so only the gateway-only title is left.
        assertEquals(listOf("Dr. Mabuse the Gambler"), titles(adult to catalog.second, locked = true).map { it.title })
    }
}
