/*
 * Draws one episode row in the player's episode list as a composable function object. The row
 * shows a play icon, a season and episode label above the title, and a download button. The
 * highlight state and accent colour come in through the constructor. The button hands this row's
 * playback to onDownload.
 */
package com.obdadex.iptvstream.desktop.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obdadex.iptvstream.desktop.DesktopEpisodePlayback
import com.obdadex.iptvstream.desktop.util.AppStrings

/**
 * When isCurrent is true, the icon, the label colour and the title weight switch to the
 * highlighted style; accent is used only in that case.
 */
internal class EpisodeRowLambda(
    private val isCurrent: Boolean,
    private val accent: Color,
    private val onDownload: (DesktopEpisodePlayback) -> Unit,
    private val playback: DesktopEpisodePlayback,
    private val strings: AppStrings,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            // The current episode gets the circled icon and other episodes get the plain arrow;
            // the icon is decorative, so it has no content description.
            Icon(
                if (isCurrent) Icons.Rounded.PlayCircle else Icons.Rounded.PlayArrow,
                contentDescription = null,
                tint = if (isCurrent) accent else Color.LightGray,
                modifier = Modifier.size(20.dp),
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f),
            ) {
                // Each format string gets one number, season or episode, and the two formatted
                // parts are joined with a bullet.
                Text(
                    text = String.format(strings.seasonLabelFmt, playback.season) +
                            " • " +
                            String.format(strings.episodeNumberFmt, playback.episodeNumber),
                    color = if (isCurrent) accent else Color.LightGray,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // A blank title falls back to the formatted episode number, and long titles are
                // cut to one line with an ellipsis.
                Text(
                    text = playback.title.ifBlank { String.format(strings.episodeNumberFmt, playback.episodeNumber) },
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The click lambda is kept per onDownload and playback pair, so recomposition reuses
            // it until either one changes.
            val downloadAction = remember(onDownload, playback) {
                { onDownload(playback) }
            }
            IconButton(
                onClick = downloadAction,
                modifier = Modifier.size(30.dp),
            ) { EpisodeDownloadIconContent(strings) }
        }
    }
}
