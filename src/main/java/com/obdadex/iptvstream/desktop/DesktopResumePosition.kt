/*
 * Picks the start offset for a movie from its history entry and returns 0 when there is no entry,
 * a value is missing or the lookup fails.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

// Resume only past the first 30 seconds and before 88% of the duration.
fun desktopResumePosition(db: DesktopDatabase, movieUrl: String): Long = runCatching {
    val hist = db.getHistoryEntry(movieUrl)
    if (hist != null) {
        val pos = hist["positionMs"] as? Long ?: 0L
        val dur = hist["durationMs"] as? Long ?: 0L
        // For example, with a 100000 ms duration, 90000 gives 0 and 60000 resumes.
        if (pos > 30_000L && dur > 0 && pos < dur * 0.88) pos else 0L
    } else 0L
}.getOrDefault(0L)
