/*
 * Starts a live channel: its own direct URL when it has one (M3U rows), otherwise the Xtream live
 * URL built from the live credentials in the format the account allows (ts, or m3u8 when only
 * that is allowed).
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.util.AppStrings

internal fun playChannelItem(
    strings: AppStrings,
    onPlayStream: (String, String, String) -> Unit,
    liveCredentials: MutableState<List<String>>,
    channel: Map<String, Any?>,
) {
    val title = channel["name"]?.toString().orEmpty().ifBlank { strings.channelWord }
    val logo = channel["stream_icon"]?.toString().orEmpty()
    val creds = liveCredentials.value
    val direct = channel["direct_url"]?.toString().orEmpty()
    if (direct.isBlank() && creds.size < 3) return
    val ext = if (direct.isBlank()) DesktopXtreamClient(creds[0], creds[1], creds[2]).preferredLiveExtension() else ""
    val url = liveChannelUrl(channel, creds, ext)
    onPlayStream(url, title, logo)
}
