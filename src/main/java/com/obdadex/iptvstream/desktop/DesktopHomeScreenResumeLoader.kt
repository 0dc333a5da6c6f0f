/*
 * Returns filtered resume candidates, or an empty list if the database call throws.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

/** 이어보기 후보 — 30초 넘게 재생, 88% 미만 진행한 항목 최대 12개. */
internal fun loadResumeItems(db: DesktopDatabase): List<Map<String, Any?>> = runCatching {
    db.getResumeCandidates()
        .filter { meta ->
            val pos = (meta["positionMs"] as? Long) ?: 0L
            val dur = (meta["durationMs"] as? Long) ?: 0L
            // With duration 100,000 ms, positions 30,001 to 87,999 pass; missing duration fails.
            pos > 30_000L && dur > 0L && pos < dur * 0.88
        }
        .take(12)
}.getOrElse { emptyList<Map<String, Any?>>() }
