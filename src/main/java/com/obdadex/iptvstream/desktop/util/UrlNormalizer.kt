/*
 * Turns user-entered IPTV panel links into base server URLs, player_api endpoints and credentials,
 * and builds Xtream stream URLs from them. It also compares ids and categories, builds dedupe keys
 * and masks credentials for display. normalizeServerUrl is the shared step behind
 * parseXtreamInput, buildStreamUrl and buildPlayerApiUrl, so its suffix stripping and scheme
 * guessing decide every derived URL. normalizeXtreamId likewise decides every id comparison in
 * matchesCategory. Nothing keeps state, so calls can come in any order.
 */
package com.obdadex.iptvstream.desktop.util

import java.net.URLDecoder
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * URL, Xtream id and dedupe helpers for desktop code.
 */
object UrlNormalizer {

    data class XtreamCredentials(
        val serverUrl: String,
        val username: String,
        val password: String
    )

    /** Builds a direct Xtream media stream URL with credentials in the path (not query). */
    fun buildStreamUrl(
        server: String,
        username: String,
        password: String,
        type: String,
        id: String,
        extension: String
    ): String {
        val base = normalizeServerUrl(server).toHttpUrl()
        return base.newBuilder()
            .addPathSegment(type)
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment("$id.$extension")
            .build()
            .toString()
    }

    /**
     * True when [item] belongs to [categoryId], including `category_ids` arrays and
     * merged `variants`.
     */
    fun matchesCategory(item: Map<String, Any?>, categoryId: String?): Boolean {
        // A null category means no filter, so every item matches.
        if (categoryId == null) return true
        val target = normalizeXtreamId(categoryId)
        fun matchesMap(m: Map<*, *>): Boolean {
            val single = normalizeXtreamId(m["category_id"])
            val ids = m["category_ids"]
            val many = when (ids) {
                is List<*> -> ids.any { normalizeXtreamId(it) == target }
                else -> normalizeXtreamId(ids).let { it.isNotBlank() && it == target }
            }
            return single == target || many
        }
        if (matchesMap(item)) return true
        // Each map in variants gets the same test, and entries that are not maps are skipped.
        val variants = item["variants"] as? List<*> ?: return false
        return variants.filterIsInstance<Map<*, *>>().any { matchesMap(it) }
    }

    /**
     * Parses panel links such as:
     * http://server:port/get.php?username=X&password=Y&type=m3u_plus&output=m3u8
     * into clean player_api credentials.
     */
    fun parseXtreamInput(
        inputUrl: String?,
        fallbackUsername: String = "",
        fallbackPassword: String = ""
    ): XtreamCredentials {
        val normalizedInput = normalizeM3uUrl(inputUrl)
        // Without a '?' the query is empty and no parameters are found.
        val query = normalizedInput.substringAfter('?', "")
        val params = query.split('&')
            .mapNotNull { part ->
                val pieces = part.split('=', limit = 2)
                when {
                    pieces.size == 2 -> {
                        val key = URLDecoder.decode(pieces[0], Charsets.UTF_8)
                        val value = URLDecoder.decode(pieces[1], Charsets.UTF_8)
                        key to value
                    }
                    else -> null
                }
            }
            .associate { it.first.lowercase(Locale.ROOT) to it.second }
        val serverUrl = normalizeServerUrl(normalizedInput)
        // A missing or blank query value falls back to the trimmed fallback argument.
        val username = params["username"].orEmpty().ifBlank { fallbackUsername.trim() }
        val password = params["password"].orEmpty().ifBlank { fallbackPassword.trim() }
        return XtreamCredentials(serverUrl, username, password)
    }

    fun normalizeM3uUrl(inputUrl: String?): String {
        val trimmed = inputUrl?.trim().orEmpty()
        if (trimmed.isBlank()) return ""
        val hasScheme = trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        if (hasScheme) return trimmed
        val hostAndPort = trimmed.substringBefore("/")
        val port = Regex(":(\\d+)").find(hostAndPort)?.groupValues?.get(1)?.toIntOrNull()
        return if (port == 443) "https://$trimmed" else "http://$trimmed"
    }

    fun normalizeServerUrl(inputUrl: String?): String {
        val trimmed = inputUrl?.trim().orEmpty()
        if (trimmed.isBlank()) return ""
        val cleanBase = trimmed
            .substringBefore("?")
            .removeSuffix("/")
            .removeSuffix("/player_api.php")
            .removeSuffix("/player_api.php/")
            .removeSuffix("/get.php")
            .removeSuffix("/get.php/")
        val hasScheme = cleanBase.startsWith("http://", ignoreCase = true) ||
            cleanBase.startsWith("https://", ignoreCase = true)
        if (hasScheme) return cleanBase.trimEnd('/')
        // Unlike normalizeM3uUrl, this searches the whole cleaned string for a port.
        val port = Regex(":(\\d+)").find(cleanBase)?.groupValues?.get(1)?.toIntOrNull()
        return if (port == 443) "https://$cleanBase".trimEnd('/') else "http://$cleanBase".trimEnd('/')
    }

    fun buildPlayerApiUrl(serverUrl: String): String {
        val cleanBase = normalizeServerUrl(serverUrl)
        return "$cleanBase/player_api.php"
    }

    /**
     * Makes Xtream `get.php` links request the `m3u_plus` playlist type and adds
     * `output=m3u8` when no output is given.
     */
    fun normalizeM3uFetchUrl(url: String): String {
        if (!url.contains("/get.php", ignoreCase = true)) return url
        // Only get.php links that carry a username parameter are rewritten; all others come back
        // unchanged.
        if (!Regex("[?&]username=", RegexOption.IGNORE_CASE).containsMatchIn(url)) return url
        var out = url
        out = if (Regex("[?&]type=", RegexOption.IGNORE_CASE).containsMatchIn(out)) {
            // The lookahead leaves type=m3u_plus and type=m3u8 alone, and other types are kept as
            // they are. Example: "?type=m3u&" becomes "?type=m3u_plus&".
            out.replace(Regex("([?&])type=m3u(?!\\w)", RegexOption.IGNORE_CASE), "$1type=m3u_plus")
        } else {
            "$out&type=m3u_plus"
        }
        if (!Regex("[?&]output=", RegexOption.IGNORE_CASE).containsMatchIn(out)) {
            out = "$out&output=m3u8"
        }
        return out
    }

    /** Normalizes Xtream ids that may arrive as `190`, `190.0`, 190L, or Double. */
    fun normalizeXtreamId(value: Any?): String {
        return when (value) {
            null -> ""
            is Byte, is Short, is Int, is Long -> value.toLong().toString()
            is Float, is Double -> {
                val number = value.toDouble()
                // Whole numbers lose their fraction: 190.0 gives "190", 1.5 gives "1.5", and NaN
                // gives "NaN".
                if (number.isFinite() && number % 1.0 == 0.0) {
                    number.toLong().toString()
                } else {
                    number.toString()
                }
            }
            else -> value.toString().trim().removeSuffix(".0")
        }
    }

    /** Builds a `name|year` key that ignores numbering, quality tags and punctuation. */
    fun mediaDeduplicationKey(name: Any?, year: Any? = null): String {
        // Example: "#3 Movie Name 1080p (Dubbed)" loses its numbering, the quality and dub tags
        // and its punctuation, giving "movie name". With year 2020.0 the key is "movie name|2020".
        val cleanName = name?.toString()
            .orEmpty()
            .replace(Regex("^\\s*#\\d+\\s+"), " ")
            .replace(Regex("^\\s*\\d{1,3}[.\\)\\-–]\\s+"), " ")
            .lowercase()
            .replace(Regex("\\b(2160p|1080p|720p|4k|uhd|fhd|hd|sd|dubbed|dublaj|altyazılı)\\b"), " ")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
        val cleanYear = year?.toString().orEmpty().removeSuffix(".0")
        return "$cleanName|$cleanYear"
    }

    fun normalizeImageUrl(raw: String?): String {
        val value = raw?.trim().orEmpty()
        return when {
            // A protocol-relative image URL is given https.
            value.startsWith("//") -> "https:$value"
            else -> value
        }
    }

    fun maskCredentials(url: String?): String {
        if (url.isNullOrBlank()) return ""
        // Each value is masked up to the next '&'. password= is handled before pass=, and the
        // patterns are not tied to parameter boundaries.
        return url
            .replace(Regex("password=[^&]*", RegexOption.IGNORE_CASE), "password=******")
            .replace(Regex("pass=[^&]*", RegexOption.IGNORE_CASE), "pass=******")
            .replace(Regex("username=[^&]*", RegexOption.IGNORE_CASE), "username=******")
            .replace(Regex("user=[^&]*", RegexOption.IGNORE_CASE), "user=******")
    }

    /** Masks query credentials and Xtream-style `/{type}/{user}/{pass}/{stream}` paths. */
    fun maskStreamUrl(url: String?): String {
        if (url.isNullOrBlank()) return ""
        var masked = maskCredentials(url)
        masked = masked.replace(
            Regex("(/(?:live|movie|series|radio|timeshift|play)/)([^/?#]+)/([^/?#]+)(/)"),
            "$1***/***$4"
        )
        return masked
    }
}
