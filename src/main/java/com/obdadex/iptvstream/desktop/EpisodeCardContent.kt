/*
 * Renders one episode row for a card: a thumbnail with an episode badge and playback progress, a
 * status icon, then title, subtitle and plot text. A watched or resume label follows, then a
 * toggle button and a chevron, with an optional full-width progress bar below the row. All display
 * values arrive through the constructor already computed, and rendering only reads them. The one
 * write path is the toggle. It flips the episode's watched mark in the database, refreshes the
 * selected series' cached counters, then increments marksRevision so composables reading that
 * counter can pick up the change.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obdadex.iptvstream.desktop.account.DesktopAccountBridge
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.MediaUtils.formatPlaybackTime
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * progressPct is handed straight to LinearProgressIndicator, so it is expected to lie between 0
 * and 1. isWatched drives every visual state, while markedWatched alone decides which way the
 * toggle writes.
 */
internal class EpisodeCardContent(
    private val progressPct: Float,
    private val isWatched: Boolean,
    private val strings: AppStrings,
    private val pos: Long,
    private val markedWatched: Boolean,
    private val info: Map<String, Any?>,
    private val title: String,
    private val seasonNum: Int,
    private val episodeNum: Int,
    private val epScope: CoroutineScope,
    private val epKeyValid: Boolean,
    private val db: DesktopDatabase,
    private val epKey: String,
    private val episodeId: String,
    private val epImage: String,
    private val artFallback: Painter,
    private val epNum: String,
    private val subtitle: String,
    private val epPlot: String,
    private val selectedSeries: MutableState<Map<String, Any?>?>,
    private val marksRevision: MutableIntState,
) {
    /**
     * Called with the enclosing card's ColumnScope. It emits the main row first and then,
     * conditionally, a spacer and a second progress bar.
     */
    @Composable
    operator fun invoke(card: ColumnScope) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // — Episode thumbnail with progress bar —
            Box(
                Modifier
                    .width(180.dp)
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(DesktopUiColors.card),
                contentAlignment = Alignment.TopStart,
            ) {
                // With a blank epImage no image is requested and the box's card background shows
                // through. Otherwise artFallback covers loading, failure and a null model alike.
                if (epImage.isNotBlank()) {
                    AsyncImage(
                        model = epImage,
                        contentDescription = title,
                        modifier = Modifier.fillMaxSize(),
                        placeholder = artFallback,
                        error = artFallback,
                        fallback = artFallback,
                        contentScale = ContentScale.Crop,
                    )
                }
                // Episode number badge on thumbnail
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color.Black.copy(alpha = 0.7f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The badge prefers the episode number with a fixed suffix, so an epNum of "3"
                    // shows "3. Bölüm". A blank epNum falls back to the full title.
                    Text(
                        if (epNum.isNotBlank()) "$epNum. Bölüm" else title,
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Drawn only once some progress exists, so unstarted episodes show no bar. It
                // overlays the bottom edge of the thumbnail at 3dp.
                if (progressPct > 0f) {
                    LinearProgressIndicator(
                        progress = { progressPct },
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(3.dp),
                        color = Color(0xFFFFC107),
                        trackColor = Color.Black.copy(alpha = 0.4f),
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // Same watched flag as the trailing label: green check when watched, red play icon
            // otherwise.
            Icon(
                if (isWatched) Icons.Rounded.CheckCircle else Icons.Rounded.PlayCircle,
                contentDescription = null,
                tint = if (isWatched) Color(0xFF4CAF50) else Color(0xFFE50914),
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text column absorb the remaining width, which keeps the label,
            // toggle and chevron pinned to the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(title, color = DesktopUiColors.text, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (subtitle.isNotBlank()) {
                    Text(subtitle, color = DesktopUiColors.textDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (epPlot.isNotBlank()) {
                    Text(
                        epPlot,
                        modifier = Modifier.padding(top = 4.dp),
                        color = DesktopUiColors.textDim,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            when {
                // Watched takes precedence over resume. Only unwatched episodes past 30_000 show a
                // resume label, so pos 45_000 shows it with formatPlaybackTime(45_000) and pos
                // 20_000 shows nothing here.
                isWatched -> Text(
                    strings.watched,
                    Modifier.padding(end = 8.dp),
                    color = Color(0xFF4CAF50),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                pos > 30_000L -> Text(
                    "${strings.playerResume} • ${formatPlaybackTime(pos)}",
                    Modifier.padding(end = 8.dp),
                    color = Color(0xFFFFC107),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Watched toggle
            IconButton(
                onClick = { toggleWatched() },
                Modifier.size(30.dp),
            ) {
                // Always a check icon; only its tint changes, green when watched and dim
                // otherwise, mirroring the status icon's state.
                Icon(
                    Icons.Rounded.CheckCircle,
                    contentDescription = strings.watched,
                    tint = if (isWatched) Color(0xFF4CAF50) else DesktopUiColors.textDim,
                )
            }
            Icon(Icons.Rounded.ChevronRight, null, tint = DesktopUiColors.textDim)
        }
        // Progress bar under text
        if (progressPct > 0f && !isWatched) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { progressPct },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = Color(0xFFFFC107),
                trackColor = Color.DarkGray,
            )
        }
    }

    /**
     * Flips the episode's watched mark as markedWatched says, locally and on the account, then
     * refreshes the series' counters and bumps marksRevision.
     */
    fun toggleWatched(): Job =
        epScope.launch {
            // With an invalid key nothing is written and marksRevision is left
            // unchanged, so the button click has no visible effect.
            if (!epKeyValid) return@launch
            // The new state comes from markedWatched, not isWatched. If the two
            // differ, the write direction can disagree with the icon the user sees.
            val newVal = !markedWatched
            if (newVal) db.markWatched(epKey, "series_episode", title, episodeId, seasonNum, episodeNum)
            else db.markUnwatched(epKey)
            // Update series cached counters immediately
            val seriesId = UrlNormalizer.normalizeXtreamId(selectedSeries.value?.get("series_id"))
            // The account gets the mark (or its removal) too, so the profile's other devices see it.
            DesktopAccountBridge.pushWatchedToggle(epKey, title, seriesId, episodeId, newVal)
            if (seriesId.isNotBlank()) {
                // Passes the number of entries in info as the second argument,
                // recomputing the counters from the marks just written.
                db.updateSeriesPlaybackCountersFromDb(seriesId, info.size)
            }
            // Incremented only after the database calls return, so anything
            // recomposing on this value reads marks that already include this toggle.
            marksRevision.intValue++
        }
}
