package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient

/** 레이팅 enricher 시작 — 영화·시리즈 목록을 합쳐 전달. */
internal fun startRatingEnricher(
    db:         DesktopDatabase,
    tmdbClient: DesktopTmdbClient,
    catalog:    Pair<List<Map<String, Any?>>, List<Map<String, Any?>>>
) = DesktopRatingEnricher.start(db, tmdbClient, catalog.first + catalog.second)
