/*
 * Holds one multiview tile's channel in Compose state, so setting or clearing it recomposes the
 * code that reads it.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One active multi-view tile. [channel] is null when the cell is still
 * empty.
 */
class DesktopMultiviewCell {
    var channel: DesktopLiveChannelRef? by mutableStateOf(null)
}
