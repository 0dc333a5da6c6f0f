/*
 * Requests Xtream VOD info for the selected stream with the stored credentials, returning an empty
 * map on any failure, including a credentials list with fewer than three entries.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.util.UrlNormalizer

internal suspend fun loadVodInfo(
    selected: Map<String, Any?>,
    credentials: MutableState<List<String>>,
): Map<String, Any?> = runCatching {
    // credentials holds server URL, username and password in that order
    DesktopXtreamClient(credentials.value[0], credentials.value[1], credentials.value[2])
        .getVodInfo(UrlNormalizer.normalizeXtreamId(selected["stream_id"]))
}.getOrDefault(emptyMap())
