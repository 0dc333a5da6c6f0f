/*
 * Lists live channels, hiding parentally locked ones only while locking is on.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal fun loadVisibleLiveChannels(
    db: DesktopDatabase,
    parentalLocked: Boolean,
): List<DesktopLiveChannelRef> {
    // A load that throws yields an empty list instead of failing.
    return runCatching { desktopLoadLiveChannels(db) }.getOrElse { emptyList() }
        .filterNot { parentalLocked && desktopLiveChannelLocked(it) }
}
