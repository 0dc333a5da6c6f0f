/*
 * Maps stream URLs to cloud favorite keys, cloud schemes to favorites types, and account responses
 * to error codes.
 */
package com.obdadex.iptvstream.desktop.account

/**
 * Cloud keys for desktop favorites. Only the category-scoped schemes are emitted
 * (`live:`/`movies:`/`series:`).
 *
 * Provider URLs under `/live/` or `/movie/` key by their last path segment without extension;
 * other `http` URLs key by an FNV-1a 32-bit hash of the whole URL (base 36, unsigned).
 */

private fun desktopFnv1a32(s: String): String {
    // The offset basis is too large for an Int literal, so toInt keeps its 32 bits; the multiply
    // below wraps the same way.
    var h = 0x811c9dc5.toInt()
    for (c in s) {
        h = h xor c.code
        h *= 0x01000193
    }
    return Integer.toUnsignedString(h, 36)
}

fun desktopFavCloudKey(streamUrl: String): String? {
    // Series grouping → "series:<uid>".
    // Exception: ids like "series://vodgrp_<hash>" stay local only and get no cloud key.
    return when {
        streamUrl.startsWith("series://") -> {
            val id = streamUrl.removePrefix("series://")
            if (id.startsWith("vodgrp_")) null else "series:$id"
        }

        "/movie/" in streamUrl ->
            "movies:${streamUrl.substringAfterLast('/').substringBeforeLast('.')}"

        "/live/" in streamUrl ->
            "live:${streamUrl.substringAfterLast('/').substringBeforeLast('.')}"

        streamUrl.startsWith("http") -> {
            val path = streamUrl.substringBefore('?').lowercase()
            val live = path.endsWith(".m3u8") || path.endsWith(".ts") || '.' !in path.substringAfterLast('/')
            "${if (live) "live:u" else "movies:u"}${desktopFnv1a32(streamUrl)}"
        }

        else -> null
    }
}

/** Online `favorites` type (`live`|`series`|`video`) from a cloud key's scheme. */
fun desktopFavTypeOf(cloudKind: String): String = when (cloudKind.lowercase()) {
    "series" -> "series"
    "movies", "movie" -> "video"
    else -> "live"
}

/**
 * Stable error code for an [DesktopAccountClient.AccountResponse]: the server's own `error`
 * string when present, otherwise a code derived from the HTTP status.
 */
fun accountErrorCode(outcome: DesktopAccountClient.AccountResponse): String = when (outcome) {
    is DesktopAccountClient.AccountResponse.Unreachable -> "network"
    is DesktopAccountClient.AccountResponse.Protocol ->
        if (outcome.httpCode >= 500) "server_error" else "protocol_error"
    is DesktopAccountClient.AccountResponse.Responded -> {
        // Only a non-blank primitive error counts; an object or an empty string falls back to the
        // status mapping.
        val serverError = outcome.json
            ?.get("error")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?.takeIf { it.isNotBlank() }
        serverError ?: when {
            outcome.code == 401 -> "invalid_credentials"
            outcome.code == 429 -> "rate_limited"
            outcome.code >= 500 -> "server_error"
            // A 2xx reply without an error string still gets a code; a 404 becomes http_404.
            outcome.code in 200..299 -> "unexpected_response"
            else -> "http_${outcome.code}"
        }
    }
}
