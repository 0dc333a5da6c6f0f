/*
 * Reads the stored volume, clamped to 0–100, and the muted flag. A read failure yields (null,
 * null).
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal suspend fun loadPlayerVolume(db: DesktopDatabase): Pair<Int?, Boolean?> = runCatching {
    Pair(
        db.getSetting("desktopVolume")?.toIntOrNull()?.coerceIn(0, 100),
        db.getSetting("desktopMuted") == "true",
    )
}.getOrNull() ?: Pair(null, null)
