/*
 * Downloads an M3U playlist over HTTP and turns each #EXTINF entry and the URL line after it into
 * a DesktopM3uChannel. download() sends the request through an OkHttp client whose retry
 * interceptor re-sends on network errors and transient status codes, then passes the body and the
 * final request URL to parsePlaylist. extinfAttrs and entryTitle both rely on titleSeparatorIndex,
 * so commas inside quoted values are ignored. parsePlaylist also stores the header's guide URL in
 * lastEpgUrl, which therefore reflects the most recent parse.
 */
package com.obdadex.iptvstream.desktop.data.remote

import com.obdadex.iptvstream.desktop.util.AppLogger
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.ConnectionPool
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class DesktopM3uClient {

    /**
     * One client serves every download; the retry interceptor is added first, so it wraps the
     * header interceptor and each retry gets the headers again. Redirects are followed, so the
     * final URL may differ from the requested one.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(createRetryInterceptor())
        .addInterceptor(createUserAgentInterceptor())
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .connectionPool(ConnectionPool(3, 5, TimeUnit.MINUTES))
        .build()

    private fun createUserAgentInterceptor(): Interceptor {
        return Interceptor { chain ->
            val request = chain.request().newBuilder()
                .header("User-Agent", "DESKTOP-IPTV-STREAM/1.0.13 (Windows)")
                .header("Accept", "*/*")
                .header("Connection", "keep-alive")
                .build()
            chain.proceed(request)
        }
    }

    private fun createRetryInterceptor(): Interceptor {
        return Interceptor { chain ->
            val request = chain.request()
            var response: Response? = null
            var lastException: IOException? = null
            val maxRetries = 3
            val retryCount = AtomicInteger(0)

            // Allows up to three attempts, sleeping 1 s after the first failure and 2 s after the
            // second; a third retryable status is returned as is, while a third IOException is
            // rethrown.
            while (retryCount.get() < maxRetries) {
                try {
                    response = chain.proceed(request)
                    if (response.isSuccessful) {
                        return@Interceptor response
                    }
                    // Other non-success codes, such as 404, are returned at once without retry, so
                    // download() can report them.
                    if (response.code in listOf(408, 429, 500, 502, 503, 504)) {
                        // OkHttp will not proceed again while the previous response is still open.
                        response.close()
                        retryCount.incrementAndGet()
                        if (retryCount.get() < maxRetries) {
                            Thread.sleep(1000L * retryCount.get())
                            continue
                        }
                    }
                    return@Interceptor response
                } catch (e: IOException) {
                    lastException = e
                    retryCount.incrementAndGet()
                    if (retryCount.get() >= maxRetries) {
                        throw e
                    }
                    Thread.sleep(1000L * retryCount.get())
                }
            }
            response ?: throw (lastException ?: IOException(desktopAppStrings().errorNetworkFailed))
        }
    }

    /** Index of the `,` that separates EXTINF attributes from the channel title — not a comma inside quoted logo URLs. */
    private fun titleSeparatorIndex(info: String): Int {
        var quote: Char? = null
        // Tracks whether the scan is inside a single- or double-quoted run, and only a comma
        // outside quotes counts. For #EXTINF:-1 tvg-logo="a,b.png",News the quoted comma is
        // skipped and the index of the comma before News is returned.
        for (i in info.indices) {
            val c = info[i]
            when {
                quote != null -> if (c == quote) quote = null
                c == '"' || c == '\'' -> quote = c
                c == ',' -> return i
            }
        }
        return -1
    }

    /** Channel title after the separator comma, or empty if there is none. */
    private fun entryTitle(info: String): String {
        val sep = titleSeparatorIndex(info)
        return if (sep >= 0) info.substring(sep + 1).trim() else ""
    }

    /**
     * An unquoted value ends at whitespace, a comma or a quote, so key=value pairs need no quotes;
     * a quoted value may hold spaces and commas.
     */
    private val extinfAttrRegex = Regex("""([\w-]+)\s*=\s*("[^"]*"|'[^']*'|[^\s,'"]+)""")

    /** KEY="VALUE" pairs before the title separator; a `,` inside a quoted value stays in the value. */
    private fun extinfAttrs(info: String): Map<String, String> {
        val attrsEnd = titleSeparatorIndex(info).takeIf { it >= 0 } ?: info.length
        val out = LinkedHashMap<String, String>()
        extinfAttrRegex.findAll(info.substring(0, attrsEnd)).forEach { m ->
            val key = m.groupValues[1].lowercase()
            var raw = m.groupValues[2]
            if (raw.length >= 2 &&
                (
                    (raw.first() == '"' && raw.last() == '"') ||
                        (raw.first() == '\'' && raw.last() == '\'')
                    )
            ) {
                raw = raw.substring(1, raw.length - 1)
            }
            out[key] = raw
        }
        return out
    }

    /** Extrae `url-tvg` / `x-tvg-url` del primer `#EXTM3U`. */
    var lastEpgUrl: String = ""
        private set

    fun download(url: String): List<DesktopM3uChannel> {
        val normalizedUrl = UrlNormalizer.normalizeM3uFetchUrl(url)
        val request = Request.Builder().url(normalizedUrl).build()
        AppLogger.d("M3uClient", "Downloading M3U from: ${UrlNormalizer.maskCredentials(url)}")

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                AppLogger.e("M3uClient", "HTTP error: ${response.code}")
                throw IllegalStateException(desktopAppStrings().m3uHttpErrorFmt.format(response.code))
            }
            val text = response.body?.string().orEmpty()
            // The response's request URL is the one reached after redirects, so relative stream
            // and logo paths resolve against where the playlist was actually served.
            val channels = parsePlaylist(text, response.request.url)
            if (channels.isEmpty()) {
                AppLogger.e("M3uClient", "No channels found in M3U")
                throw IllegalStateException(desktopAppStrings().m3uNoChannels)
            }
            AppLogger.i("M3uClient", "Successfully downloaded ${channels.size} channels")
            return channels
        }
    }

    internal fun parsePlaylist(text: String, requestUrl: HttpUrl): List<DesktopM3uChannel> {
        val cleanText = text.removePrefix("\uFEFF")
        val headerLine = cleanText.lineSequence().firstOrNull()?.trim()
        // A file without the #EXTM3U header is still accepted if an #EXTINF appears within its
        // first 20 lines.
        val looksLikeM3u = headerLine?.startsWith("#EXTM3U", ignoreCase = true) == true ||
            cleanText.lineSequence()
                .take(20)
                .any { it.trimStart().startsWith("#EXTINF", ignoreCase = true) }
        if (!looksLikeM3u) {
            AppLogger.e("M3uClient", "Invalid M3U format")
            throw IllegalStateException(desktopAppStrings().m3uInvalidPlaylist)
        }

        // Only the first line is searched, and the value is reset to empty when no match is found,
        // so an earlier value never survives a new parse.
        lastEpgUrl = Regex("""(?:url-tvg|x-tvg-url)=["']([^"']+)["']""", RegexOption.IGNORE_CASE)
            .find(headerLine ?: "")
            ?.groupValues
            ?.get(1)
            .orEmpty()

        val lines = cleanText.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.toList()
        val result = mutableListOf<DesktopM3uChannel>()
        var pendingInfo: String? = null
        var pendingGroup: String? = null
        val uiStrings = desktopAppStrings()

        // Each #EXTINF is held until the next non-comment line, which becomes its stream URL. A
        // URL line with no pending #EXTINF is dropped, and a second #EXTINF before any URL
        // replaces the first.
        for (line in lines) {
            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                pendingInfo = line
                continue
            }
            if (line.startsWith("#EXTGRP:", ignoreCase = true)) {
                // Unlike pendingInfo, this group is never cleared after a channel, so it applies
                // to every later entry until another #EXTGRP line.
                pendingGroup = line.substringAfter(':').trim().ifBlank { null }
                continue
            }
            if (line.startsWith("#")) continue

            val info = pendingInfo ?: continue
            val attrs = extinfAttrs(info)
            val name = attrs["tvg-name"]?.takeIf { it.isNotBlank() }
                ?: entryTitle(info).ifBlank { uiStrings.channelWord }

            val group = attrs["group-title"]?.takeIf { it.isNotBlank() }
                ?: pendingGroup?.takeIf { it.isNotBlank() }
                ?: uiStrings.otherLabel
            val epgId = attrs["tvg-id"].orEmpty()
            val logoRaw = attrs["tvg-logo"].orEmpty()
            // resolve returns null for text it cannot parse as a URL, in which case the raw text
            // is kept.
            val logo = if (logoRaw.isNotBlank()) requestUrl.resolve(logoRaw)?.toString() ?: logoRaw else ""
            val chno = attrs["tvg-chno"]?.toIntOrNull() ?: 0
            val catchup = attrs["catchup"].orEmpty()
            var streamUrl = requestUrl.resolve(line)?.toString() ?: line

            // host/user/pass/id without extension is rewritten to the /live/ HLS form
            val xtreamTs = Regex(
                """(?i)^(https?://[^/]+)/([^/?#]+)/([^/?#]+)/(\d+)$"""
            ).matchEntire(streamUrl)
            // The pattern needs exactly three path segments with a numeric last one, so /a/b/42
            // becomes /live/a/b/42.m3u8 on the same origin. A URL already in the /live/ form has
            // four segments and is left alone.
            if (xtreamTs != null) {
                streamUrl = "${xtreamTs.groupValues[1]}/live/" +
                    "${xtreamTs.groupValues[2]}/${xtreamTs.groupValues[3]}/" +
                    "${xtreamTs.groupValues[4]}.m3u8"
            }

            result.add(DesktopM3uChannel(name, group, streamUrl, epgId, logo, chno, catchup))
            pendingInfo = null
        }

        return result
    }
}
