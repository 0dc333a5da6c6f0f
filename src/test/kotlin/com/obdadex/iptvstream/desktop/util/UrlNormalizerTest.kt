/*
 * Tests for the UrlNormalizer object: they cover reading Xtream panel input, cleaning server and
 * M3U URLs, building and masking stream URLs, comparing ids and categories, and making dedupe keys
 * for titles. Each test calls the object's functions directly and checks the results with equality
 * or truth assertions. The tests share no state and can run in any order.
 */
package com.obdadex.iptvstream.desktop.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UrlNormalizerTest {

    @Test
    fun `a pasted get php link gives the server and its credentials`() {
        // The spaces are trimmed and the missing scheme becomes http. The server keeps only host
        // and port, and the username query value %40 decodes to @.
        val creds = UrlNormalizer.parseXtreamInput(
            " panel.test:8080/get.php?username=al%40ice&password=s3cret&type=m3u_plus&output=ts ",
        )
        assertEquals(UrlNormalizer.XtreamCredentials("http://panel.test:8080", "al@ice", "s3cret"), creds)
    }

    @Test
    fun `a bare server takes the typed user and password`() {
        // With a bare server, the separately typed user and password are trimmed, and the
        // player_api.php suffix is dropped while https is kept.
        val creds = UrlNormalizer.parseXtreamInput("https://panel.test/player_api.php", " bob ", " pw ")
        assertEquals(UrlNormalizer.XtreamCredentials("https://panel.test", "bob", "pw"), creds)
    }

    @Test
    fun `server urls lose api suffixes and guess their scheme from the port`() {
        // Port 443 picks https and 25461 picks http; a trailing slash or a get.php query is cut
        // off.
        assertEquals("https://panel.test:443", UrlNormalizer.normalizeServerUrl("panel.test:443/"))
        assertEquals("http://panel.test:25461", UrlNormalizer.normalizeServerUrl("panel.test:25461/get.php?x=1"))
        assertEquals("http://panel.test/player_api.php", UrlNormalizer.buildPlayerApiUrl("http://panel.test/"))
        assertEquals("", UrlNormalizer.normalizeServerUrl("   "))
        assertEquals("https://list.test:443/a.m3u", UrlNormalizer.normalizeM3uUrl("list.test:443/a.m3u"))
        // A scheme that is already present is kept as written, even in upper case.
        assertEquals("HTTP://list.test/a.m3u", UrlNormalizer.normalizeM3uUrl("HTTP://list.test/a.m3u"))
    }

    @Test
    fun `get php fetch links ask for m3u_plus and m3u8 output`() {
        // type=m3u is raised to m3u_plus and output=m3u8 is added; in the next case an existing
        // output=ts stays and type is appended last.
        assertEquals(
            "http://p.test/get.php?username=u&password=p&type=m3u_plus&output=m3u8",
            UrlNormalizer.normalizeM3uFetchUrl("http://p.test/get.php?username=u&password=p&type=m3u"),
        )
        assertEquals(
            "http://p.test/get.php?username=u&output=ts&type=m3u_plus",
            UrlNormalizer.normalizeM3uFetchUrl("http://p.test/get.php?username=u&output=ts"),
        )
        assertEquals("http://p.test/list.m3u", UrlNormalizer.normalizeM3uFetchUrl("http://p.test/list.m3u"))
    }

    @Test
    fun `stream urls carry the credentials in the path`() {
        // The credentials are percent-encoded as single path segments, so the slash in "p/w"
        // becomes %2F.
        assertEquals(
            "http://p.test:8080/live/u%20s/p%2Fw/42.ts",
            UrlNormalizer.buildStreamUrl("p.test:8080/player_api.php", "u s", "p/w", "live", "42", "ts"),
        )
        // The path credentials become *** and the password value becomes ****** whatever its
        // length.
        assertEquals(
            "http://p.test/live/***/***/42.ts?password=******",
            UrlNormalizer.maskStreamUrl("http://p.test/live/u/p/42.ts?password=p"),
        )
    }

    @Test
    fun `ids and categories compare across number forms and variants`() {
        // Whole numbers lose ".0" and strings are trimmed, so 190.0 and " 7.0 " compare with "190"
        // and "7".
        assertEquals("190", UrlNormalizer.normalizeXtreamId(190.0))
        assertEquals("1.5", UrlNormalizer.normalizeXtreamId(1.5))
        assertEquals("7", UrlNormalizer.normalizeXtreamId(" 7.0 "))
        assertTrue(UrlNormalizer.matchesCategory(mapOf("category_id" to 3.0), "3"))
        assertTrue(UrlNormalizer.matchesCategory(mapOf("category_ids" to listOf(1, 5)), "5"))
        assertTrue(UrlNormalizer.matchesCategory(mapOf("variants" to listOf("x", mapOf("category_id" to "9"))), "9"))
        assertFalse(UrlNormalizer.matchesCategory(mapOf("category_id" to "3"), "4"))
        // A null category matches any item.
        assertTrue(UrlNormalizer.matchesCategory(mapOf("category_id" to "3"), null))
    }

    @Test
    fun `dedupe keys ignore numbering, quality tags and punctuation`() {
        // The "#3" prefix, "1080p", "(Dubbed)" and the colon are stripped and the text is
        // lowercased; the year 2020.0 is written after the bar, and with no year nothing follows
        // it.
        assertEquals("movie name|2020", UrlNormalizer.mediaDeduplicationKey("#3 Movie: Name 1080p (Dubbed)", 2020.0))
        assertEquals("movie name|", UrlNormalizer.mediaDeduplicationKey("12. MOVIE NAME"))
    }
}
