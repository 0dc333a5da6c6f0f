/*
 * Records one playback history entry, including saved position and duration. Any exception from
 * the database is caught and returned as a failed Result instead of being thrown.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal suspend fun recordPlayerHistory(
    db: DesktopDatabase,
    hType: String,
    hTitle: String,
    channelLogo: String,
    streamUrl: String,
    savedPosition: Long,
    savedDuration: Long,
    hContentId: String,
): Result<Unit> = runCatching {
    db.recordHistory(
        hType,
        hTitle,
        channelLogo,
        streamUrl,
        savedPosition,
        savedDuration,
        hContentId,
    )
}
