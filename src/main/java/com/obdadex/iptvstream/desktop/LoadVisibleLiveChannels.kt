/*
 * Returns the live channels to show, hiding locked ones while parental lock is active.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal fun loadVisibleLiveChannels(database: DesktopDatabase, parentalLocked: Boolean): List<DesktopLiveChannelRef> {
    // Any load failure gives an empty list instead of throwing.
    val channels = runCatching { desktopLoadLiveChannels(database) }.getOrElse { emptyList() }
    // Locked channels are hidden only while parental lock is active
    return channels.filter { !(parentalLocked && desktopLiveChannelLocked(it)) }
}
