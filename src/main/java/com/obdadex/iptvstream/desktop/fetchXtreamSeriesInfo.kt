/*
 * Builds an Xtream client from the current credentials and returns its series info for the given
 * id.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient

internal fun fetchXtreamSeriesInfo(id: String, credentials: MutableState<List<String>>): Map<String, Any?> {
    // The list must hold at least three entries, or indexing throws.
    return DesktopXtreamClient(credentials.value[0], credentials.value[1], credentials.value[2]).getSeriesInfo(id)
}
