/*
 * A click handler for one series entry: it either plays the entry's direct URL as a one-episode
 * playlist or stores the entry as the selected series for the detail view.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.util.UrlNormalizer

internal class OpenSeriesAction(
    private val series: Map<String, Any>,
    private val name: String,
    private val poster: String,
    private val onPlayEpisode: (DesktopEpisodePlayback, List<DesktopEpisodePlayback>, Boolean, Map<String, Any>) -> Unit,
    private val selectedSeries: MutableState<Map<String, Any>?>,
) : () -> Unit {
    override fun invoke() {
        val du = series["direct_url"]?.toString().orEmpty()
        // Entries with a direct URL play right away; others open the series detail view.
        if (du.isNotBlank()) {
            // When stream_id normalizes to blank, the direct URL itself serves as the episode id.
            val id = UrlNormalizer.normalizeXtreamId(series["stream_id"]).ifBlank { du }
            val ep = DesktopEpisodePlayback(id, name, du, "", 0, poster)
            // The episode is passed both as the current item and as the whole playlist.
            onPlayEpisode(ep, listOf(ep), false, series)
        } else {
            selectedSeries.value = series
        }
    }
}
