/*
 * ProviderStandIn: a plain stand-in for the IPTV provider the program talks to (an Xtream Codes
 * style panel with its M3U playlist and XMLTV guide), for local runs and tests. It listens on
 * loopback only, reads its catalogue (accounts, categories, channels, movies, series) from
 * provider-catalogue.json at start, and serves real short media made with ffmpeg.
 *
 * Paths, parameters and reply shapes follow the desktop client (data/remote/DesktopXtreamClient.kt,
 * data/remote/DesktopM3uClient.kt, epg/DesktopEpgManager.kt, catchup/DesktopCatchup.kt):
 *   /player_api.php?username=&password=            user_info + server_info
 *   /player_api.php?…&action=get_live_categories | get_vod_categories | get_series_categories
 *       | get_live_streams | get_vod_streams | get_series   (each with optional &category_id=)
 *       | get_vod_info&vod_id= | get_series_info&series_id= | get_short_epg&stream_id=[&limit=]
 *   /get.php?username=&password=&type=m3u_plus&output=ts|m3u8   M3U playlist, url-tvg in #EXTM3U
 *   /xmltv.php?username=&password=                 XMLTV guide of the live channels
 *   /live/{user}/{pass}/{id}.ts | .m3u8            MPEG-TS clip, or a live HLS playlist whose
 *   /hls/{user}/{pass}/{id}/{seq}.ts                 segments are served here; the M3U catch-up
 *                                                  form {live url}?utc=&lutc= gets the same clip
 *   /movie/{user}/{pass}/{id}.{ext}, /series/{user}/{pass}/{id}.{ext}   ext mp4, mkv or ts
 *   /timeshift.php?username=&password=&stream=&start=yyyy-MM-dd:HH&duration=   MPEG-TS clip
 *   /art/{name}.png                                generated artwork for logos and covers
 * Media answers support HEAD and single byte ranges. Wrong credentials get {"user_info":{"auth":0}}
 * from player_api.php and 401 everywhere else; an expired or disabled account gets 403 for the
 * playlist, guide and media.
 *
 * The catalogue comes from the constructor, else -DproviderCatalogue, else
 * stubs/com/obdadex/iptvstream/stubs/provider-catalogue.json under the working directory. Media is
 * one testsrc + 440 Hz clip per container, made by ffmpeg (-Dffmpeg, default "ffmpeg" on the PATH)
 * on first use and kept in <java.io.tmpdir>/provider-stand-in-media for later runs.
 */
package com.obdadex.iptvstream.stubs

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

class ProviderStandIn(port: Int = 0, catalogue: File? = null) {

    private val http = LoopbackHttpServer(port, "provider-stand-in", 8) { handle(it) }
    private val catalogueFile = catalogue ?: File(System.getProperty("providerCatalogue") ?: DEFAULT_CATALOGUE)
    private lateinit var cat: Catalogue
    private lateinit var zone: ZoneId

    /** The bound port once started; the requested one before. */
    val port: Int get() = http.port

    val baseUrl: String get() = http.baseUrl

    /** Requests answered so far, on every path. */
    val requests = AtomicInteger()

    fun start(): ProviderStandIn {
        cat = gson.fromJson(catalogueFile.readText(), Catalogue::class.java)
        zone = ZoneId.of(cat.server.timezone)
        http.start()
        return this
    }

    fun stop() = http.stop()

    // ---------------------------------------------------------------- Catalogue

    // Read with LOWER_CASE_WITH_UNDERSCORES naming, so epgId is "epg_id" in the file. Every field
    // has a default, which gives each class the no-argument constructor Gson uses.
    private class Catalogue(
        val server: Settings = Settings(),
        val accounts: List<Account> = emptyList(),
        val liveCategories: List<Category> = emptyList(),
        val live: List<Channel> = emptyList(),
        val vodCategories: List<Category> = emptyList(),
        val movies: List<Movie> = emptyList(),
        val seriesCategories: List<Category> = emptyList(),
        val series: List<Show> = emptyList(),
    )

    /** media_bytes_per_second > 0 sends media no faster than that, so a download can be watched and cancelled. */
    private class Settings(
        val timezone: String = "UTC", val clipSeconds: Int = 6,
        val guideSlotMinutes: Int = 30, val guideHours: Int = 12, val mediaBytesPerSecond: Int = 0,
    )

    /** exp_date and created_at are ISO instants; a null exp_date never expires. */
    private class Account(
        val username: String = "", val password: String = "", val status: String = "Active",
        val expDate: String? = null, val createdAt: String? = null, val isTrial: Boolean = false,
        val maxConnections: Int = 1, val allowedOutputFormats: List<String> = listOf("m3u8", "ts"),
    )

    private class Category(val id: Int = 0, val name: String = "")

    /** archive_days > 0 turns on tv_archive; shows are the programme titles the guide cycles through. */
    private class Channel(
        val id: Int = 0, val num: Int = 0, val name: String = "", val category: Int = 0, val epgId: String = "",
        val archiveDays: Int = 0, val shows: List<String> = emptyList(),
    )

    private class Movie(
        val id: Int = 0, val name: String = "", val category: Int = 0, val year: Int = 0, val rating: Double = 0.0,
        val tmdbId: Int = 0, val genre: String = "", val plot: String = "", val minutes: Int = 0,
        val containerExtension: String = "mp4", val added: String? = null,
    )

    private class Show(
        val id: Int = 0, val name: String = "", val category: Int = 0, val year: Int = 0, val rating: Double = 0.0,
        val tmdbId: Int = 0, val genre: String = "", val plot: String = "", val added: String? = null,
        val seasons: List<Season> = emptyList(),
    )

    private class Season(val season: Int = 0, val episodes: List<Episode> = emptyList())

    private class Episode(
        val id: Int = 0, val episode: Int = 0, val title: String = "", val plot: String = "", val minutes: Int = 0,
        val containerExtension: String = "mp4",
    )

    /** One guide slot of a channel. */
    private class Programme(val id: String, val start: Long, val stop: Long, val title: String, val desc: String)

    private val clips = ConcurrentHashMap<String, File>()
    private val artCache = ConcurrentHashMap<String, ByteArray>()

    // ---------------------------------------------------------------- HTTP plumbing

    private fun handle(ex: HttpExchange) {
        requests.incrementAndGet()
        try {
            if (ex.requestMethod != "GET" && ex.requestMethod != "HEAD") {
                return send(ex, 405, TEXT, "method not allowed")
            }
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
            }
            val seg = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it.replace("+", "%2B")) }
            val origin = "http://" + (ex.requestHeaders.getFirst("Host") ?: baseUrl.removePrefix("http://"))
            when {
                seg == listOf("player_api.php") -> playerApi(ex, q, origin)
                seg == listOf("get.php") -> playlist(ex, q, origin)
                seg == listOf("xmltv.php") -> guide(ex, q, origin)
                seg == listOf("timeshift.php") -> timeshift(ex, q)
                seg.size == 4 && seg[0] in setOf("live", "movie", "series") -> stream(ex, seg, origin)
                seg.size == 5 && seg[0] == "hls" -> hlsSegment(ex, seg)
                seg.size == 2 && seg[0] == "art" && seg[1].endsWith(".png") -> send(ex, 200, "image/png", art(seg[1]))
                else -> notFound(ex)
            }
        } catch (_: IOException) {
            // The client went away mid-answer.
        } catch (e: Exception) {
            System.err.println("ProviderStandIn: ${ex.requestMethod} ${ex.requestURI}: $e")
            runCatching { send(ex, 500, TEXT, "server error") }
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: String) =
        send(ex, status, type, body.toByteArray(StandardCharsets.UTF_8))

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", body.size.toString())
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.write(body)
        }
    }

    private fun json(ex: HttpExchange, body: Any) = send(ex, 200, "application/json; charset=utf-8", gson.toJson(body))
    private fun notFound(ex: HttpExchange) = send(ex, 404, TEXT, "not found")

    // ---------------------------------------------------------------- Accounts

    private fun account(user: String?, pass: String?) =
        cat.accounts.firstOrNull { it.username == user && it.password == pass }

    private fun status(a: Account) = if (expiry(a)?.let { it * 1000 <= now() } == true) "Expired" else a.status

    private fun expiry(a: Account) = seconds(a.expDate)

    /** The account when it may play, else null after answering 401 (unknown) or 403 (expired, disabled). */
    private fun allowed(ex: HttpExchange, user: String?, pass: String?): Account? {
        val a = account(user, pass) ?: return null.also { send(ex, 401, TEXT, "invalid credentials") }
        if (!status(a).equals("Active", ignoreCase = true)) {
            return null.also { send(ex, 403, TEXT, "account ${status(a)}") }
        }
        return a
    }

    /**
     * Numbers are strings, as panels send them (the client reads max_connections with toIntOrNull).
     * Open connections are not tracked: active_cons is always "0" and max_connections is not enforced.
     */
    private fun userInfo(a: Account) = mapOf(
        "username" to a.username, "password" to a.password, "message" to "", "auth" to 1, "status" to status(a),
        "exp_date" to expiry(a)?.toString(), "is_trial" to if (a.isTrial) "1" else "0",
        "active_cons" to "0", "created_at" to seconds(a.createdAt)?.toString(),
        "max_connections" to a.maxConnections.toString(), "allowed_output_formats" to a.allowedOutputFormats,
    )

    private fun serverInfo(origin: String): Map<String, Any?> {
        val now = Instant.now()
        return mapOf(
            "url" to URI(origin).host, "port" to port.toString(), "https_port" to "", "server_protocol" to "http",
            "rtmp_port" to "", "timezone" to zone.id, "timestamp_now" to now.epochSecond,
            "time_now" to EPG_TIME.withZone(zone).format(now), "process" to true,
        )
    }

    // ---------------------------------------------------------------- player_api.php

    private fun playerApi(ex: HttpExchange, q: Map<String, String>, origin: String) {
        val a = account(q["username"], q["password"]) ?: return json(ex, mapOf("user_info" to mapOf("auth" to 0)))
        val action = q["action"]
            ?: return json(ex, mapOf("user_info" to userInfo(a), "server_info" to serverInfo(origin)))
        if (!status(a).equals("Active", ignoreCase = true)) return json(ex, emptyList<Any>())
        val inCategory = { category: Int -> q["category_id"].let { it == null || it == category.toString() } }
        val body: Any = when (action) {
            "get_live_categories" -> categories(cat.liveCategories)
            "get_vod_categories" -> categories(cat.vodCategories)
            "get_series_categories" -> categories(cat.seriesCategories)
            "get_live_streams" -> cat.live.filter { inCategory(it.category) }.map { liveRow(it, origin) }
            "get_vod_streams" -> cat.movies.withIndex().filter { inCategory(it.value.category) }
                .map { (i, m) -> movieRow(m, i + 1, origin) }
            "get_series" -> cat.series.withIndex().filter { inCategory(it.value.category) }
                .map { (i, s) -> showRow(s, origin) + ("num" to i + 1) }
            "get_vod_info" -> cat.movies.find { it.id.toString() == q["vod_id"] }?.let { vodInfo(it, origin) }
                ?: emptyList<Any>()
            "get_series_info" -> cat.series.find { it.id.toString() == q["series_id"] }?.let { seriesInfo(it, origin) }
                ?: emptyList<Any>()
            "get_short_epg" -> shortEpg(q)
            else -> emptyList<Any>()
        }
        json(ex, body)
    }

    private fun categories(list: List<Category>) =
        list.map { mapOf("category_id" to it.id.toString(), "category_name" to it.name, "parent_id" to 0) }

    private fun liveRow(c: Channel, origin: String) = mapOf(
        "num" to c.num, "name" to c.name, "stream_type" to "live", "stream_id" to c.id,
        "stream_icon" to artUrl(origin, "live-${c.id}"), "epg_channel_id" to c.epgId,
        "category_id" to c.category.toString(), "category_ids" to listOf(c.category), "custom_sid" to "",
        "tv_archive" to if (c.archiveDays > 0) 1 else 0, "tv_archive_duration" to c.archiveDays, "direct_source" to "",
    )

    private fun movieRow(m: Movie, num: Int, origin: String) = mapOf(
        "num" to num, "name" to m.name, "title" to m.name, "year" to m.year.toString(), "stream_type" to "movie",
        "stream_id" to m.id, "stream_icon" to artUrl(origin, "movie-${m.id}"), "rating" to m.rating.toString(),
        "rating_5based" to m.rating / 2, "tmdb_id" to m.tmdbId.toString(), "genre" to m.genre,
        "added" to seconds(m.added)?.toString(), "category_id" to m.category.toString(),
        "category_ids" to listOf(m.category), "container_extension" to m.containerExtension, "custom_sid" to "",
        "direct_source" to "",
    )

    /**
     * The get_series row, also the "info" block of get_series_info. No backdrop_path: panels send a
     * list there, which the client's artwork step would turn into a bogus URL.
     */
    private fun showRow(s: Show, origin: String): Map<String, Any?> = mapOf(
        "name" to s.name, "title" to s.name, "year" to s.year.toString(), "series_id" to s.id,
        "cover" to artUrl(origin, "series-${s.id}"), "plot" to s.plot, "cast" to "", "director" to "",
        "genre" to s.genre, "last_modified" to seconds(s.added)?.toString(), "rating" to s.rating.toString(),
        "rating_5based" to s.rating / 2,
        "youtube_trailer" to "", "tmdb_id" to s.tmdbId.toString(),
        "episode_run_time" to (s.seasons.firstOrNull()?.episodes?.firstOrNull()?.minutes ?: 0).toString(),
        "category_id" to s.category.toString(), "category_ids" to listOf(s.category),
    )

    private fun vodInfo(m: Movie, origin: String) = mapOf(
        "info" to mapOf(
            "tmdb_id" to m.tmdbId.toString(), "name" to m.name, "o_name" to m.name,
            "movie_image" to artUrl(origin, "movie-${m.id}"), "cover_big" to artUrl(origin, "movie-${m.id}"),
            "releasedate" to "${m.year}-01-01", "year" to m.year.toString(), "youtube_trailer" to "", "director" to "",
            "actors" to "", "cast" to "", "description" to m.plot, "plot" to m.plot, "genre" to m.genre,
            "duration_secs" to m.minutes * 60, "duration" to clock(m.minutes * 60), "rating" to m.rating.toString(),
        ),
        "movie_data" to mapOf(
            "stream_id" to m.id, "name" to m.name, "title" to m.name, "year" to m.year.toString(),
            "added" to seconds(m.added)?.toString(), "category_id" to m.category.toString(),
            "category_ids" to listOf(m.category), "container_extension" to m.containerExtension,
            "custom_sid" to "", "direct_source" to "",
        ),
    )

    /** Seasons as a list, episodes as an object keyed by season number, as panels answer. */
    private fun seriesInfo(s: Show, origin: String) = mapOf(
        "seasons" to s.seasons.map {
            mapOf("season_number" to it.season, "name" to "Season ${it.season}", "episode_count" to it.episodes.size,
                "overview" to "", "air_date" to "", "cover" to artUrl(origin, "series-${s.id}"))
        },
        "info" to showRow(s, origin),
        "episodes" to s.seasons.associate { season ->
            season.season.toString() to season.episodes.map { e ->
                mapOf(
                    "id" to e.id.toString(), "episode_num" to e.episode, "season" to season.season,
                    "title" to "${s.name} - S${two(season.season)}E${two(e.episode)} - ${e.title}",
                    "container_extension" to e.containerExtension, "added" to seconds(s.added)?.toString(),
                    "custom_sid" to "", "direct_source" to "",
                    "info" to mapOf("plot" to e.plot, "duration_secs" to e.minutes * 60,
                        "duration" to clock(e.minutes * 60), "movie_image" to artUrl(origin, "episode-${e.id}"),
                        "rating" to s.rating.toString(), "season" to season.season),
                )
            }
        },
    )

    /** The current slot and the ones after it, titles and descriptions base64 as panels send them. */
    private fun shortEpg(q: Map<String, String>): Map<String, Any> {
        val c = cat.live.find { it.id.toString() == q["stream_id"] } ?: return mapOf("epg_listings" to emptyList<Any>())
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 4
        val now = now()
        val time = EPG_TIME.withZone(zone)
        val listings = schedule(c, now, now + limit * slotMs()).take(limit).map { p ->
            mapOf(
                "id" to p.id, "epg_id" to c.id.toString(), "title" to b64(p.title), "lang" to "en",
                "start" to time.format(Instant.ofEpochMilli(p.start)),
                "end" to time.format(Instant.ofEpochMilli(p.stop)),
                "description" to b64(p.desc), "channel_id" to c.epgId,
                "start_timestamp" to (p.start / 1000).toString(), "stop_timestamp" to (p.stop / 1000).toString(),
            )
        }
        return mapOf("epg_listings" to listings)
    }

    // ---------------------------------------------------------------- Playlist and guide

    private fun playlist(ex: HttpExchange, q: Map<String, String>, origin: String) {
        val a = allowed(ex, q["username"], q["password"]) ?: return
        val plus = q["type"]?.lowercase() != "m3u"
        val ext = if (q["output"]?.lowercase() in setOf("m3u8", "hls")) "m3u8" else "ts"
        val creds = "${pathPart(a.username)}/${pathPart(a.password)}"
        val guideUrl = "$origin/xmltv.php?username=${queryPart(a.username)}&password=${queryPart(a.password)}"
        val out = StringBuilder(if (plus) "#EXTM3U url-tvg=\"$guideUrl\" x-tvg-url=\"$guideUrl\"\n" else "#EXTM3U\n")
        fun entry(attrs: List<Pair<String, Any>>, title: String, url: String) {
            out.append("#EXTINF:-1")
            if (plus) attrs.forEach { (k, v) -> out.append(" $k=\"${v.toString().replace('"', '\'')}\"") }
            out.append(',').append(title).append('\n').append(url).append('\n')
        }
        cat.live.forEach { c ->
            val attrs = mutableListOf<Pair<String, Any>>("tvg-id" to c.epgId, "tvg-name" to c.name,
                "tvg-logo" to artUrl(origin, "live-${c.id}"), "tvg-chno" to c.num,
                "group-title" to categoryName(cat.liveCategories, c.category))
            if (c.archiveDays > 0) attrs += listOf("catchup" to "append", "catchup-days" to c.archiveDays,
                "catchup-source" to "?utc={utc}&lutc={lutc}")
            entry(attrs, c.name, "$origin/live/$creds/${c.id}.$ext")
        }
        cat.movies.forEach { m ->
            entry(listOf("tvg-id" to "", "tvg-name" to m.name, "tvg-logo" to artUrl(origin, "movie-${m.id}"),
                "group-title" to categoryName(cat.vodCategories, m.category)),
                m.name, "$origin/movie/$creds/${m.id}.${m.containerExtension}")
        }
        cat.series.forEach { s ->
            s.seasons.forEach { season ->
                season.episodes.forEach { e ->
                    val name = "${s.name} S${two(season.season)} E${two(e.episode)}"
                    entry(listOf("tvg-id" to "", "tvg-name" to name, "tvg-logo" to artUrl(origin, "series-${s.id}"),
                        "group-title" to categoryName(cat.seriesCategories, s.category)),
                        name, "$origin/series/$creds/${e.id}.${e.containerExtension}")
                }
            }
        }
        send(ex, 200, "audio/x-mpegurl; charset=utf-8", out.toString())
    }

    /** guide_hours either side of now, times with the panel's zone offset ("20261216120000 +0100"). */
    private fun guide(ex: HttpExchange, q: Map<String, String>, origin: String) {
        allowed(ex, q["username"], q["password"]) ?: return
        val now = now()
        val span = cat.server.guideHours * 3_600_000L
        val time = XMLTV_TIME.withZone(zone)
        val channels = cat.live.filter { it.epgId.isNotBlank() }
        val out = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n")
            .append("<tv generator-info-name=\"ProviderStandIn\">\n")
        channels.forEach { c ->
            out.append("  <channel id=\"${xml(c.epgId)}\">\n    <display-name>${xml(c.name)}</display-name>\n")
                .append("    <icon src=\"${xml(artUrl(origin, "live-${c.id}"))}\"/>\n  </channel>\n")
        }
        channels.forEach { c ->
            val category = xml(categoryName(cat.liveCategories, c.category))
            schedule(c, now - span, now + span).forEach { p ->
                out.append("  <programme start=\"${time.format(Instant.ofEpochMilli(p.start))}\" ")
                    .append("stop=\"${time.format(Instant.ofEpochMilli(p.stop))}\" channel=\"${xml(c.epgId)}\">\n")
                    .append("    <title lang=\"en\">${xml(p.title)}</title>\n")
                    .append("    <desc lang=\"en\">${xml(p.desc)}</desc>\n")
                    .append("    <category lang=\"en\">$category</category>\n  </programme>\n")
            }
        }
        send(ex, 200, "application/xml; charset=utf-8", out.append("</tv>\n").toString())
    }

    /** Slots of guide_slot_minutes aligned to the epoch; the title cycles through the channel's shows. */
    private fun schedule(c: Channel, from: Long, to: Long): List<Programme> {
        val slot = slotMs()
        val titles = c.shows.ifEmpty { listOf(c.name) }
        return generateSequence(Math.floorDiv(from, slot)) { it + 1 }.takeWhile { it * slot < to }.map { n ->
            val title = titles[Math.floorMod(n, titles.size.toLong()).toInt()]
            Programme("${c.id}$n", n * slot, (n + 1) * slot, title, "$title on ${c.name}.")
        }.toList()
    }

    // ---------------------------------------------------------------- Media

    private fun stream(ex: HttpExchange, seg: List<String>, origin: String) {
        val a = allowed(ex, seg[1], seg[2]) ?: return
        val id = seg[3].substringBeforeLast('.')
        val ext = seg[3].substringAfterLast('.', "").lowercase()
        if (seg[0] == "live") {
            val c = cat.live.find { it.id.toString() == id }
            if (c == null || ext !in setOf("ts", "m3u8")) return notFound(ex)
            if (ext !in a.allowedOutputFormats) return send(ex, 403, TEXT, "output $ext not allowed")
            // A live .ts request gets the finished clip of clip_seconds, and the answer ends
            // there. A live channel on a provider panel is instead an open MPEG-TS stream that
            // keeps going until the client disconnects.
            return if (ext == "ts") file(ex, clip("ts")) else send(ex, 200, M3U8, hlsPlaylist(a, c, origin))
        }
        // Panels serve the stored file whatever extension is asked; here the clip is made in the asked container.
        val known = if (seg[0] == "movie") cat.movies.any { it.id.toString() == id }
            else cat.series.any { s -> s.seasons.any { season -> season.episodes.any { it.id.toString() == id } } }
        if (!known || ext !in CONTAINERS) return notFound(ex)
        // Every known movie or episode id gets the same fixed clip for its container, not a
        // recording of that title. The minutes in the catalogue only feed the durations reported
        // by get_vod_info and get_series_info.
        file(ex, clip(ext))
    }

    /** A live window of three clip-long segments; each one restarts the clip, hence the discontinuities. */
    private fun hlsPlaylist(a: Account, c: Channel, origin: String): String {
        val len = cat.server.clipSeconds
        val last = now() / 1000 / len
        val first = last - 2
        return buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$len\n")
            append("#EXT-X-MEDIA-SEQUENCE:$first\n#EXT-X-DISCONTINUITY-SEQUENCE:$first\n")
            for (seq in first..last) {
                if (seq > first) append("#EXT-X-DISCONTINUITY\n")
                append("#EXTINF:$len.0,\n$origin/hls/${pathPart(a.username)}/${pathPart(a.password)}/${c.id}/$seq.ts\n")
            }
        }
    }

    private fun hlsSegment(ex: HttpExchange, seg: List<String>) {
        allowed(ex, seg[1], seg[2]) ?: return
        if (cat.live.none { it.id.toString() == seg[3] } || !seg[4].matches(Regex("\\d+\\.ts"))) return notFound(ex)
        file(ex, clip("ts"))
    }

    /** start is yyyy-MM-dd:HH (or yyyy-MM-dd:HH-mm), read in the panel's time zone. */
    private fun timeshift(ex: HttpExchange, q: Map<String, String>) {
        allowed(ex, q["username"], q["password"]) ?: return
        val c = cat.live.find { it.id.toString() == q["stream"] && it.archiveDays > 0 } ?: return notFound(ex)
        val start = START.matchEntire(q["start"].orEmpty())?.let { m ->
            runCatching {
                LocalDate.parse(m.groupValues[1])
                    .atTime(m.groupValues[2].toInt(), m.groupValues[3].ifEmpty { "0" }.toInt())
                    .atZone(zone).toInstant().toEpochMilli()
            }.getOrNull()
        }
        val minutes = q["duration"]?.toIntOrNull()
        if (start == null || minutes == null || minutes <= 0) return send(ex, 400, TEXT, "bad start or duration")
        // A day of slack either side, since the client writes start in its own time zone.
        if (start > now() + DAY_MS || start < now() - (c.archiveDays + 1) * DAY_MS) return notFound(ex)
        // The duration is only checked to be a positive number and is otherwise ignored, as is the
        // exact start. A panel's timeshift.php instead returns the archived recording from start
        // for that many minutes.
        file(ex, clip("ts"))
    }

    /** Sends a media file, honouring one "bytes=" range. */
    private fun file(ex: HttpExchange, f: File) {
        val size = f.length()
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        ex.responseHeaders.set("Content-Type", CONTAINERS.getValue(f.extension))
        val range = byteRange(ex.requestHeaders.getFirst("Range"), size)
        if (range != null && range.isEmpty()) {
            ex.responseHeaders.set("Content-Range", "bytes */$size")
            return send(ex, 416, TEXT, "")
        }
        val from = range?.first ?: 0L
        val length = range?.let { it.last - it.first + 1 } ?: size
        if (range != null) ex.responseHeaders.set("Content-Range", "bytes ${range.first}-${range.last}/$size")
        val status = if (range != null) 206 else 200
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", length.toString())
            return ex.sendResponseHeaders(status, -1)
        }
        ex.sendResponseHeaders(status, length)
        val rate = cat.server.mediaBytesPerSecond
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(from)
            val buf = ByteArray(if (rate > 0) (rate / 10).coerceIn(1, 64 * 1024) else 64 * 1024)
            var left = length
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                if (rate > 0) Thread.sleep(n * 1000L / rate)
                ex.responseBody.write(buf, 0, n)
                left -= n
            }
        }
    }

    /** The range a single "bytes=a-b" header asks for; null sends the whole file, empty means 416. */
    private fun byteRange(header: String?, size: Long): LongRange? {
        val m = Regex("""bytes=(\d*)-(\d*)""").matchEntire(header?.trim() ?: return null) ?: return null
        val (a, b) = m.destructured
        val r = when {
            a.isEmpty() -> (size - (b.toLongOrNull() ?: return null)).coerceAtLeast(0) until size
            else -> (a.toLongOrNull() ?: return null)..minOf(b.toLongOrNull() ?: Long.MAX_VALUE, size - 1)
        }
        return if (r.isEmpty() || r.first >= size) LongRange.EMPTY else r
    }

    /** The clip in [container], made once by ffmpeg into the shared cache and reused. */
    private fun clip(container: String): File = clips.computeIfAbsent(container) { ext ->
        val secs = cat.server.clipSeconds
        val dir = File(System.getProperty("java.io.tmpdir"), "provider-stand-in-media").apply { mkdirs() }
        val out = File(dir, "clip-v1-${secs}s.$ext")
        if (!out.isFile) {
            val tmp = File.createTempFile("clip-", ".part", dir)
            val cmd = listOf(System.getProperty("ffmpeg") ?: "ffmpeg", "-hide_banner", "-loglevel", "error", "-nostdin",
                "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi",
                "-i", "sine=frequency=440:sample_rate=48000", "-t", "$secs", "-c:v", "libx264", "-preset", "ultrafast",
                "-pix_fmt", "yuv420p", "-g", "25", "-c:a", "aac", "-b:a", "64k") + MUXERS.getValue(ext) + tmp.path
            val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
            val log = p.inputStream.readBytes().toString(StandardCharsets.UTF_8)
            if (p.waitFor() != 0 || tmp.length() == 0L) {
                tmp.delete()
                error("ffmpeg failed for $ext: $log")
            }
            Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        }
        out
    }

    /** A square gradient PNG whose colour comes from the name, standing in for logos and covers. */
    private fun art(name: String): ByteArray = artCache.computeIfAbsent(name) {
        val hue = (name.hashCode() and 0xffff) / 65535f
        val img = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            paint = GradientPaint(0f, 0f, Color.getHSBColor(hue, .6f, .9f),
                300f, 300f, Color.getHSBColor(hue, .8f, .3f))
            fillRect(0, 0, 300, 300)
            dispose()
        }
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ---------------------------------------------------------------- Helpers

    private fun artUrl(origin: String, name: String) = "$origin/art/$name.png"
    private fun categoryName(list: List<Category>, id: Int) = list.firstOrNull { it.id == id }?.name.orEmpty()
    private fun slotMs() = cat.server.guideSlotMinutes.coerceAtLeast(1) * 60_000L
    private fun seconds(iso: String?) = iso?.let { Instant.parse(it).epochSecond }
    private fun two(n: Int) = n.toString().padStart(2, '0')
    private fun clock(s: Int) = "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray(StandardCharsets.UTF_8))
    private fun now() = System.currentTimeMillis()
    private fun decode(s: String) = URLDecoder.decode(s, StandardCharsets.UTF_8)
    private fun queryPart(s: String) = URLEncoder.encode(s, StandardCharsets.UTF_8)
    private fun pathPart(s: String) = queryPart(s).replace("+", "%20")
    private fun xml(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private companion object {
        const val DEFAULT_CATALOGUE = "stubs/com/obdadex/iptvstream/stubs/provider-catalogue.json"
        const val TEXT = "text/plain; charset=utf-8"
        const val M3U8 = "application/vnd.apple.mpegurl"
        const val DAY_MS = 86_400_000L
        val CONTAINERS = mapOf("ts" to "video/mp2t", "mp4" to "video/mp4", "mkv" to "video/x-matroska")
        val MUXERS = mapOf("ts" to listOf("-f", "mpegts"), "mp4" to listOf("-movflags", "+faststart", "-f", "mp4"),
            "mkv" to listOf("-f", "matroska"))
        val START = Regex("""(\d{4}-\d{2}-\d{2}):(\d{2})(?:-(\d{2}))?""")
        val EPG_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val XMLTV_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z")
        val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .serializeNulls().create()
    }
}

/** Starts the stand-in on -DproviderStandInPort (default 8788) or args[0], prints its base URL and blocks. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("providerStandInPort")?.toIntOrNull() ?: 8788
    val standIn = ProviderStandIn(port).start()
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    println(standIn.baseUrl)
    CountDownLatch(1).await()
}
