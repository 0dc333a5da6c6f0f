/*
 * MetadataGatewayStandIn: a plain stand-in for the metadata gateway the program asks for ratings,
 * details, credits and filmographies (TMDb v3 paths plus POST /ratings), for local runs and tests.
 * It listens on loopback only and answers from metadata-gateway.json, whose titles are keyed by
 * kind ("movie", "tv") and TMDb id. It sends no image paths: the client turns them into URLs of an
 * outside image host.
 *
 * Paths, parameters and reply shapes follow data/remote/DesktopTmdbClient.kt:
 *   GET  /3/search/movie | tv | person?query=      results whose title (or name) holds the query
 *   GET  /3/movie | tv/{id}[?append_to_response=]  the title, with the blocks asked for: credits,
 *        external_ids, release_dates (movie) or content_ratings (tv), videos (always empty)
 *   GET  /3/movie | tv/{id}/images                 empty logos, backdrops and posters
 *   GET  /3/person/{id}/combined_credits          the person's cast and director credits
 *   POST /ratings {"keys":["movie:19","tv:6357"],"fill":false|true}
 *        {"ratings":{key:[vote_average, vote_count, "year", "Genre, Genre", "certification"]},
 *        "pending":[key]}. A lookup (fill false) answers a key that was never filled as pending;
 *        a fill answers it and marks it filled. An id it does not know is filled with a zero row.
 *        With batchSupported false it answers 404, as a gateway without the batch path does.
 * An unknown id or path gets 404. The language parameter does not change the answer; the last one
 * asked is kept in lastLanguage.
 *
 * The data comes from the constructor, else -DmetadataGatewayData, else
 * stubs/com/obdadex/iptvstream/stubs/metadata-gateway.json under the working directory.
 */
package com.obdadex.iptvstream.stubs

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

class MetadataGatewayStandIn(port: Int = 0, data: File? = null) {

    private val http = LoopbackHttpServer(port, "metadata-gateway-stand-in", 4) { handle(it) }
    private val dataFile = data ?: File(System.getProperty("metadataGatewayData") ?: DEFAULT_DATA)
    private lateinit var titles: Map<String, Map<Int, Title>>
    /** Everyone credited in the data; a person's id is 1000 plus the place in this list. */
    private lateinit var people: List<String>
    private val filled = ConcurrentHashMap.newKeySet<String>()

    /** Requests answered so far, on every path. */
    val requests = AtomicInteger()

    /** The language parameter of the last request that had one (e.g. "tr-TR"). */
    @Volatile var lastLanguage: String? = null

    /** False makes POST /ratings answer 404, as a gateway without the batch path does. */
    @Volatile var batchSupported = true

    /** The bound port once started; the requested one before. */
    val port: Int get() = http.port

    val baseUrl: String get() = http.baseUrl

    fun start(): MetadataGatewayStandIn {
        val d = gson.fromJson(dataFile.readText(), Data::class.java)
        titles = mapOf("movie" to d.movie, "tv" to d.tv).mapValues { (_, byId) -> byId.mapKeys { it.key.toInt() } }
        people = titles.values.flatMap { it.values }.flatMap { t -> t.cast.map { it[0] } + t.director }
            .filter { it.isNotBlank() }.distinct()
        http.start()
        return this
    }

    fun stop() = http.stop()

    // Read with LOWER_CASE_WITH_UNDERSCORES naming, so voteAverage is "vote_average" in the file.
    private class Data(val movie: Map<String, Title> = emptyMap(), val tv: Map<String, Title> = emptyMap())

    private class Title(
        val title: String = "", val originalTitle: String = "", val date: String = "", val overview: String = "",
        val voteAverage: Double = 0.0, val voteCount: Int = 0, val genres: List<String> = emptyList(),
        val runtime: Int = 0, val episodeRunTime: Int = 0, val numberOfSeasons: Int = 0, val numberOfEpisodes: Int = 0,
        val certification: Map<String, String> = emptyMap(), val imdbId: String = "", val originalLanguage: String = "",
        val createdBy: List<String> = emptyList(), val director: String = "", val cast: List<List<String>> = emptyList(),
    )

    private fun handle(ex: HttpExchange) {
        requests.incrementAndGet()
        try {
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
            }
            q["language"]?.let { lastLanguage = it }
            val seg = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it) }
            if (ex.requestMethod == "POST" && seg == listOf("ratings")) return ratings(ex)
            val kind = seg.getOrNull(1)
            val reply = when {
                ex.requestMethod != "GET" || seg.firstOrNull() != "3" -> null
                seg.size == 3 && kind == "search" -> search(seg[2], q["query"].orEmpty())
                seg.size == 3 && kind in titles -> title(kind!!, seg[2])?.let { detail(kind, seg[2].toInt(), it, q["append_to_response"]) }
                seg.size == 4 && kind in titles && seg[3] == "images" -> title(kind!!, seg[2])?.let {
                    mapOf("id" to seg[2].toInt(), "logos" to emptyList<Any>(), "backdrops" to emptyList<Any>(), "posters" to emptyList<Any>())
                }
                seg.size == 4 && kind == "person" && seg[3] == "combined_credits" -> seg[2].toIntOrNull()?.let(::combinedCredits)
                else -> null
            }
            if (reply == null) send(ex, 404, mapOf("status_message" to "The resource you requested could not be found."))
            else send(ex, 200, reply)
        } catch (_: IOException) {
            // The client went away mid-answer.
        } catch (e: Exception) {
            System.err.println("MetadataGatewayStandIn: ${ex.requestMethod} ${ex.requestURI}: $e")
            runCatching { send(ex, 500, mapOf("status_message" to "server error")) }
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray(StandardCharsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun title(kind: String, id: String) = id.toIntOrNull()?.let { titles.getValue(kind)[it] }

    /** The fields a search result and a credit share; movies and series name them differently. */
    private fun summary(kind: String, id: Int, t: Title): Map<String, Any?> {
        val movie = kind == "movie"
        return mapOf(
            "id" to id, "media_type" to kind, (if (movie) "title" else "name") to t.title,
            (if (movie) "original_title" else "original_name") to t.originalTitle.ifBlank { t.title },
            (if (movie) "release_date" else "first_air_date") to t.date, "overview" to t.overview,
            "vote_average" to t.voteAverage, "vote_count" to t.voteCount, "genre_ids" to emptyList<Int>(),
            "original_language" to t.originalLanguage,
        )
    }

    private fun search(what: String, query: String): Map<String, Any?>? {
        val results = when (what) {
            in titles -> titles.getValue(what).filter { (_, t) -> t.title.contains(query, true) || t.originalTitle.contains(query, true) }
                .map { (id, t) -> summary(what, id, t) }
            "person" -> people.filter { it.contains(query, true) }.map { name ->
                val credits = combinedCredits(personId(name))!!
                val cast = credits["cast"] as List<*>
                val crew = credits["crew"] as List<*>
                mapOf("id" to personId(name), "name" to name, "popularity" to (cast.size + crew.size).toDouble(),
                    "known_for_department" to if (crew.isNotEmpty()) "Directing" else "Acting")
            }
            else -> return null
        }
        return mapOf("page" to 1, "results" to results, "total_pages" to 1, "total_results" to results.size)
    }

    private fun detail(kind: String, id: Int, t: Title, append: String?): Map<String, Any?> {
        val blocks = append.orEmpty().split(',')
        val out = LinkedHashMap(summary(kind, id, t))
        out["genres"] = t.genres.map { mapOf("name" to it) }
        out["status"] = if (kind == "movie") "Released" else "Ended"
        if (kind == "movie") out["runtime"] = t.runtime
        else out += mapOf("episode_run_time" to listOf(t.episodeRunTime), "number_of_seasons" to t.numberOfSeasons,
            "number_of_episodes" to t.numberOfEpisodes, "created_by" to t.createdBy.map { mapOf("name" to it) })
        if ("credits" in blocks) out["credits"] = mapOf(
            "cast" to t.cast.mapIndexed { i, c -> mapOf("id" to personId(c[0]), "name" to c[0], "character" to c.getOrElse(1) { "" }, "order" to i) },
            "crew" to listOfNotNull(t.director.takeIf { it.isNotBlank() }?.let {
                mapOf("id" to personId(it), "name" to it, "job" to "Director", "department" to "Directing")
            }),
        )
        if ("external_ids" in blocks) out["external_ids"] = mapOf("imdb_id" to t.imdbId)
        if ("videos" in blocks) out["videos"] = mapOf("results" to emptyList<Any>())
        if ("release_dates" in blocks && kind == "movie") out["release_dates"] = mapOf("results" to t.certification.map { (cc, cert) ->
            mapOf("iso_3166_1" to cc, "release_dates" to listOf(mapOf("certification" to cert, "release_date" to t.date, "type" to 3)))
        })
        if ("content_ratings" in blocks && kind == "tv") out["content_ratings"] = mapOf("results" to t.certification.map { (cc, cert) ->
            mapOf("iso_3166_1" to cc, "rating" to cert)
        })
        return out
    }

    private fun personId(name: String) = 1000 + people.indexOf(name)

    private fun combinedCredits(personId: Int): Map<String, Any?>? {
        val name = people.getOrNull(personId - 1000) ?: return null
        val cast = ArrayList<Map<String, Any?>>()
        val crew = ArrayList<Map<String, Any?>>()
        titles.forEach { (kind, byId) ->
            byId.forEach { (id, t) ->
                t.cast.firstOrNull { it[0] == name }?.let { cast += summary(kind, id, t) + ("character" to it.getOrElse(1) { "" }) }
                if (t.director == name) crew += summary(kind, id, t) + mapOf("job" to "Director", "department" to "Directing")
            }
        }
        return mapOf("id" to personId, "cast" to cast, "crew" to crew)
    }

    private fun ratings(ex: HttpExchange) {
        if (!batchSupported) return send(ex, 404, mapOf("status_message" to "The resource you requested could not be found."))
        val body = gson.fromJson(ex.requestBody.reader(StandardCharsets.UTF_8).readText(), Map::class.java) ?: emptyMap<String, Any?>()
        val fill = body["fill"] == true
        val rows = LinkedHashMap<String, List<Any?>>()
        val pending = ArrayList<String>()
        (body["keys"] as? List<*>).orEmpty().map { it.toString() }.forEach { key ->
            if (!fill && key !in filled) pending += key
            else {
                filled += key
                val t = titles[key.substringBefore(':')]?.get(key.substringAfter(':').toIntOrNull())
                rows[key] = if (t == null) listOf(0, 0, "", "", "")
                else listOf(t.voteAverage, t.voteCount, t.date.take(4), t.genres.joinToString(", "), t.certification.values.firstOrNull().orEmpty())
            }
        }
        send(ex, 200, mapOf("ratings" to rows, "pending" to pending))
    }

    private fun decode(s: String) = URLDecoder.decode(s, StandardCharsets.UTF_8)

    private companion object {
        const val DEFAULT_DATA = "stubs/com/obdadex/iptvstream/stubs/metadata-gateway.json"
        val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    }
}

/** Starts the stand-in on -DmetadataGatewayStandInPort (default 8789) or args[0], prints its base URL and blocks. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("metadataGatewayStandInPort")?.toIntOrNull() ?: 8789
    val standIn = MetadataGatewayStandIn(port).start()
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    println(standIn.baseUrl)
    CountDownLatch(1).await()
}
