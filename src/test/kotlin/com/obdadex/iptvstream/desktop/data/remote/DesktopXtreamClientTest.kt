/*
 * Runs DesktopXtreamClient against an in-process com.sun HttpServer on loopback that answers
 * player_api.php in irregular shapes: categories as a map, a wrapped data array, a first 503,
 * non-object rows, a failing full VOD list and a backdrop list. The first test walks through
 * authentication and each list call. The second turns on the disk cache, stops the server and
 * expects the list to come from the database. diskCache and the in-memory cache are
 * companion-level, so tearDown resets both after each test to keep tests independent.
 */
package com.obdadex.iptvstream.desktop.data.remote

import com.obdadex.iptvstream.desktop.DatabaseCatalogCache
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The client against a panel that answers in the odd shapes real panels use. */
class DesktopXtreamClientTest {
    /**
     * Counts get_live_streams requests, so the first can be answered busy and the retry can be
     * checked.
     */
    private val hits = AtomicInteger()
    /**
     * Port 0 lets the system choose a free port, which base reads back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/player_api.php") { ex ->
            val q = ex.requestURI.query.orEmpty()
            // Branches match by substring in order, so the category-specific VOD queries must stay
            // above the bare get_vod_streams branch, which would otherwise catch them.
            val (code, body) = when {
                "action=get_live_categories" in q -> 200 to """{"1":"News","2":"Sports"}"""
                "action=get_vod_categories" in q -> 200 to """{"data":[{"category_id":7,"category_name":"Films"},{"category_id":8}]}"""
                "action=get_live_streams" in q ->
                    if (hits.incrementAndGet() == 1) 503 to "busy" else 200 to """[{"stream_id":1.0,"name":"A","stream_icon":"/a.png"},"junk"]"""
                "action=get_vod_streams&category_id=7" in q -> 200 to """[{"stream_id":5,"name":"N","category_id":"7"}]"""
                "action=get_vod_streams&category_id=8" in q -> 200 to """[{"stream_id":5,"name":"N","category_id":"8"},{"stream_id":6,"name":"S"}]"""
                "action=get_vod_streams" in q -> 500 to "down"
                "action=get_vod_info" in q -> 200 to """{"info":{"backdrop_path":["http://img.test/b1.jpg","/b2.jpg"]}}"""
                else -> 200 to """{"user_info":{"auth":1,"allowed_output_formats":["m3u8"]}}"""
            }
            val bytes = body.toByteArray()
            // The exact body length is sent as Content-Length before the body is written.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val dir = Files.createTempDirectory("xt").toFile()

    @AfterTest
    fun tearDown() {
        server.stop(0)
        DesktopXtreamClient.diskCache = null
        DesktopXtreamClient.clearCache()
        dir.deleteRecursively()
    }

    @Test
    fun `list shapes, a retried busy answer and per-category fallback all give rows`() {
        val client = DesktopXtreamClient(base, "u", "p")
        assertTrue(client.authenticate())
        assertEquals("m3u8", client.preferredLiveExtension())
        assertEquals(listOf("News", "Sports"), client.getLiveCategories().map { it["category_name"] })
        // The second VOD category has no name and yields null instead of being dropped.
        assertEquals(listOf("Films", null), client.getVodCategories().map { it["category_name"] })

        // A busy answer is retried; rows that are not objects are dropped, art paths made absolute,
        // and each channel gets its live URL in the allowed format.
        val live = client.getLiveStreams()
        // Two hits: the 503 and its retry.
        assertEquals(2, hits.get())
        assertEquals("$base/a.png", live.single()["stream_icon"])
        // stream_id 1.0 appears as 1 in the live URL, which uses the m3u8 extension from
        // allowed_output_formats.
        assertEquals("$base/live/u/p/1.m3u8", live.single()["direct_url"])

        // The full VOD list keeps failing, so it is fetched category by category and merged.
        val vod = client.getVodStreams().associateBy { it["name"] }
        // Stream 5 is returned in both categories and merged into one row that lists both ids.
        assertEquals(listOf("7", "8"), vod.getValue("N")["category_ids"])
        assertEquals(setOf("N", "S"), vod.keys)
        // A backdrop list keeps each image, each made absolute.
        assertEquals(listOf("http://img.test/b1.jpg", "$base/b2.jpg"), (client.getVodInfo("5")["info"] as Map<*, *>)["backdrop_path"])
    }

    @Test
    fun `a fetched list is served from the disk cache when the panel is gone`() {
        DesktopXtreamClient.diskCache = DatabaseCatalogCache(DesktopDatabase(dir))
        DesktopXtreamClient(base, "u", "p").getLiveCategories()
        server.stop(0)
        // With the server down, clearing the in-memory cache forces the next client to read the
        // rows saved in the database.
        DesktopXtreamClient.clearCache()
        assertEquals(2, DesktopXtreamClient(base, "u", "p").getLiveCategories().size)
    }
}
