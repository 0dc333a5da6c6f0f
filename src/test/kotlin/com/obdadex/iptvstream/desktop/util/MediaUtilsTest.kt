/*
 * Checks MediaUtils helpers with fixed inputs: title cleanup, Xtream URL building with default
 * containers, playback time formatting, stream URL validation, year and artwork lookup, search
 * scoring and category extraction.
 */
package com.obdadex.iptvstream.desktop.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MediaUtilsTest {

    @Test
    fun `titles lose bracketed tags and extra spaces`() {
        assertEquals("Film Name", MediaUtils.cleanMediaTitle("  Film [HD]  Name (2020) {x} "))
    }

    @Test
    fun `xtream urls fall back to each kind's container`() {
        // stream_id 12.0 is written as 12, and with no container_extension the VOD default is mp4.
        assertEquals(
            "http://p.test/movie/u/p/12.mp4",
            MediaUtils.buildXtreamVodUrl("p.test", "u", "p", mapOf("stream_id" to 12.0)),
        )
        assertEquals(
            "http://p.test/movie/u/p/12.mkv",
            MediaUtils.buildXtreamVodUrl("p.test", "u", "p", mapOf("stream_id" to "12", "container_extension" to "mkv")),
        )
        assertEquals(
            "http://p.test/series/u/p/7.avi",
            MediaUtils.buildXtreamSeriesUrl("p.test", "u", "p", "1", mapOf("id" to 7, "container" to "avi")),
        )
        assertEquals(
            "http://p.test/live/u/p/5.m3u8",
            MediaUtils.buildXtreamLiveUrl("p.test", "u", "p", mapOf("stream_id" to 5L)),
        )
    }

    @Test
    fun `playback times show hours only when there are any`() {
        // A negative time clamps to 0:00.
        assertEquals("0:00", MediaUtils.formatPlaybackTime(-5))
        // 65,999 ms floors to 65 s, shown as 1:05; 3,725,000 ms is 3,725 s, which is 1 h 2 min 5
        // s.
        assertEquals("1:05", MediaUtils.formatPlaybackTime(65_999))
        assertEquals("1:02:05", MediaUtils.formatPlaybackTime(3_725_000))
    }

    @Test
    fun `stream urls need an http scheme, a host and a path or query`() {
        assertTrue(MediaUtils.isStreamUrlValid("http://p.test/live/1.ts"))
        assertFalse(MediaUtils.isStreamUrlValid("rtsp://p.test/live/1"))
        assertFalse(MediaUtils.isStreamUrlValid("not a url"))
    }

    @Test
    fun `years and art come from the first usable key`() {
        // With both keys present, the year key's 2019 wins over release_year, and an added value
        // of 17x0 gives null.
        assertEquals("2019", MediaUtils.getMediaYear(mapOf("release_year" to "2020-05", "year" to "2019")))
        assertNull(MediaUtils.getMediaYear(mapOf("added" to "17x0")))
        assertEquals(
            "https://image.tmdb.org/t/p/w300/b.jpg",
            MediaUtils.getThumbnailUrl(mapOf("stream_icon" to "icon.png", "backdrop_path" to "/b.jpg")),
        )
    }

    @Test
    fun `search scores rank exact titles above partial ones`() {
        val exact = MediaUtils.searchRelevanceScore("star wars", mapOf("name" to "Star Wars"))
        val partial = MediaUtils.searchRelevanceScore("star", mapOf("name" to "Lone Star", "genre" to "Star"))
        // The exact title match scores 120; a title and genre that only contain the query score
        // 85.
        assertEquals(120, exact)
        assertEquals(85, partial)
        // Categories come from category_name, then from genre split on commas and trimmed, with
        // the repeated Drama and the empty trailing piece dropped.
        assertEquals(listOf("Drama", "Crime"), MediaUtils.extractCategories(mapOf("category_name" to "Drama", "genre" to "Crime, Drama, ")))
    }
}
