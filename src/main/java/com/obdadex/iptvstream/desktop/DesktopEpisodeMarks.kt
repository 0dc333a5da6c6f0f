/*
 * What the SERIES screen's episode rows show beside an episode: its watched mark and how far its
 * history got, read once for the open series, and the EpisodeCardContent each row draws.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.painter.Painter
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.db.desktopEpisodeWatchedKey
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import kotlinx.coroutines.CoroutineScope

/** The active profile's watched keys and its history entries by stream link. */
internal class DesktopEpisodeMarks(
    val watched: Set<String> = emptySet(),
    val history: Map<String, Map<String, Any?>> = emptyMap(),
)

/** Reads the watched marks and the history; a failed read leaves that part empty. */
internal fun loadDesktopEpisodeMarks(db: DesktopDatabase) = DesktopEpisodeMarks(
    runCatching { db.watchedKeys() }.getOrDefault(emptySet()),
    runCatching { db.getHistoryAll() }.getOrDefault(emptyList()).associateBy { it["direct_url"].toString() },
)

/**
 * The row of [ep] in [series]' episodes ([episodes]: the provider's episode maps by id): watched when
 * marked or played past 88 % (where the resume list stops), its progress and position from its
 * history, its length and plot from the provider.
 */
internal fun desktopEpisodeCard(
    ep: DesktopEpisodePlayback,
    series: MutableState<Map<String, Any?>?>,
    episodes: Map<String, Map<String, Any?>>,
    marks: DesktopEpisodeMarks,
    strings: AppStrings,
    db: DesktopDatabase,
    scope: CoroutineScope,
    artFallback: Painter,
    marksRevision: MutableIntState,
): EpisodeCardContent {
    val seriesId = UrlNormalizer.normalizeXtreamId(series.value?.get("series_id"))
    val key = desktopEpisodeWatchedKey(seriesId, ep.id)
    val entry = marks.history[ep.url]
    val pos = entry?.get("positionMs") as? Long ?: 0L
    val dur = entry?.get("durationMs") as? Long ?: 0L
    val marked = key in marks.watched
    val info = episodes[ep.id]?.get("info") as? Map<*, *>
    return EpisodeCardContent(
        progressPct = (if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f).toProgressPct(),
        isWatched = marked || (dur > 0 && pos >= dur * 0.88),
        strings = strings,
        pos = pos,
        markedWatched = marked,
        info = episodes,
        title = ep.title,
        seasonNum = ep.season.toIntOrNull() ?: 0,
        episodeNum = ep.episodeNumber,
        epScope = scope,
        epKeyValid = seriesId.isNotBlank() && ep.id.isNotBlank(),
        db = db,
        epKey = key,
        episodeId = ep.id,
        epImage = ep.logo,
        artFallback = artFallback,
        epNum = ep.episodeNumber.takeIf { it > 0 }?.toString().orEmpty(),
        subtitle = info?.get("duration")?.toString().orEmpty(),
        epPlot = info?.get("plot")?.toString().orEmpty(),
        selectedSeries = series,
        marksRevision = marksRevision,
    )
}
