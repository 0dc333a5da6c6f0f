/*
 * Checks DesktopM3uClient.parsePlaylist on a mixed sample playlist and on text that is not a
 * playlist; relative entries resolve against a base URL in the /lists/ directory, and the header's
 * url-tvg is expected in lastEpgUrl.
 */
package com.obdadex.iptvstream.desktop.data.remote

import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DesktopM3uClientTest {
    private val base = "http://p.test/lists/main.m3u".toHttpUrl()

    @Test
    fun `extinf attributes, quoted commas and relative urls are read`() {
        val client = DesktopM3uClient()
        val text = """
            #EXTM3U url-tvg="http://p.test/guide.xml"
            #EXTINF:-1 tvg-id="news.tr" tvg-name="" tvg-logo="logos/a,b.png" group-title="News" tvg-chno=7 catchup=default,News 24
            streams/news.m3u8
            #EXTGRP:Films
            #EXTINF:-1,Film One
            http://p.test/movie/u/p/9.mp4
            http://p.test/orphan.ts
            #EXTINF:-1 tvg-name='Raw',ignored title
            http://p.test/u/p/42
        """.trimIndent()
        val channels = client.parsePlaylist(text, base)

        assertEquals("http://p.test/guide.xml", client.lastEpgUrl)
        // tvg-name is empty, so the name comes from after the comma outside quotes; the comma
        // inside the quoted logo is kept, relative paths resolve under /lists/, and the unquoted
        // tvg-chno and catchup values are read.
        assertEquals(
            DesktopM3uChannel("News 24", "News", "http://p.test/lists/streams/news.m3u8", "news.tr",
                "http://p.test/lists/logos/a,b.png", 7, "default"),
            channels[0],
        )
        assertEquals(DesktopM3uChannel("Film One", "Films", "http://p.test/movie/u/p/9.mp4"), channels[1])
        // The #EXTGRP group carries over, the bare orphan.ts line with no #EXTINF is skipped, a
        // single-quoted tvg-name beats the title after the comma, and the extension-less panel
        // path becomes a /live/ .m3u8 URL.
        assertEquals(DesktopM3uChannel("Raw", "Films", "http://p.test/live/u/p/42.m3u8"), channels[2])
        assertEquals(3, channels.size)
    }

    @Test
    fun `a text that is not a playlist is refused with the code's message`() {
        // Text with no playlist markers fails with IllegalStateException, whose message is the
        // localized m3uInvalidPlaylist string.
        val error = assertFailsWith<IllegalStateException> { DesktopM3uClient().parsePlaylist("<html>nope</html>", base) }
        assertEquals(desktopAppStrings().m3uInvalidPlaylist, error.message)
    }
}
