/*
 * Builds a new DesktopXtreamClient from the source's URL and credentials and returns its series
 * info for sid.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopPlaylistSource
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient

internal suspend fun loadSeriesInfo(
    src: DesktopPlaylistSource,
    sid: String
): Map<String, Any?> = DesktopXtreamClient(src.url, src.username, src.password).getSeriesInfo(sid)
