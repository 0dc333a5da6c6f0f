/*
 * Draws one row of the live channel list as a composable function object: a logo or fallback TV
 * icon, the channel name, a favorite toggle and a play marker. The current-channel flag controls
 * the accent color, the bold name and the trailing marker. The favorite button first updates the
 * shared set of favorite URLs held in a MutableState and then reports the channel through the
 * supplied callback. Every value the row shows is fixed when the row is constructed.
 */
package com.obdadex.iptvstream.desktop.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obdadex.iptvstream.desktop.DesktopLiveChannelRef
import com.obdadex.iptvstream.desktop.util.AppStrings

/**
 * All fields are vals, so a changed channel, current flag or favorite flag needs a new instance.
 */
internal class ChannelListRow(
    private val channel: DesktopLiveChannelRef,
    private val isCurrent: Boolean,
    private val accent: Color,
    private val isFav: Boolean,
    private val onToggleFavorite: (DesktopLiveChannelRef) -> Unit,
    private val favUrls: MutableState<Set<String>>,
    private val strings: AppStrings,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank logo, whether empty or whitespace only, falls back to the TV icon. Both
            // branches end with the same 10 dp gap, so the names stay aligned.
            if (channel.logo.isNotBlank()) {
                AsyncImage(
                    model = channel.logo,
                    contentDescription = null,
                    modifier =
                        Modifier
                            .size(width = 36.dp, height = 24.dp)
                            .clip(RoundedCornerShape(4.dp)),
                )
                Spacer(Modifier.width(10.dp))
            } else {
                val iconTint = if (isCurrent) accent else Color.LightGray
                Icon(
                    imageVector = Icons.Rounded.Tv,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = iconTint,
                )
                Spacer(Modifier.width(10.dp))
            }
            // The current channel uses the accent color and bold weight, matching its
            // accent-tinted fallback icon and play marker.
            val nameColor = if (isCurrent) accent else Color.White
            val weight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
            // A weight of 1 gives the name all the width the fixed-size items leave, pushing the
            // heart to the right; long names are cut to one ellipsized line.
            Text(
                text = channel.name,
                modifier = Modifier.weight(1.0f),
                color = nameColor,
                fontSize = 13.sp,
                fontWeight = weight,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Keyed on isFav, channel and the callback, so a flipped favorite flag rebuilds the
            // lambda with the matching branch.
            val toggleFavorite =
                remember(isFav, channel, onToggleFavorite) {
                    {
                        // Edits the shared set by URL before the callback runs. For example, with
                        // {a, b}, a favorited channel with url b leaves {a}, and an unfavorited
                        // one with url c gives {a, b, c}.
                        favUrls.value =
                            if (isFav) favUrls.value - channel.url else favUrls.value + channel.url
                        onToggleFavorite(channel)
                    }
                }
            IconButton(
                onClick = toggleFavorite,
                modifier = Modifier.size(28.dp),
            ) {
                // Favorited rows get the filled heart, favorited label and fixed highlight tint;
                // others get the outline, add label and light gray.
                val vector = if (isFav) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder
                val label = if (isFav) strings.favoritedLabel else strings.addFavoriteLabel
                val tint = if (isFav) Color(0xFFE91E63) else Color.LightGray
                Icon(
                    imageVector = vector,
                    contentDescription = label,
                    modifier = Modifier.size(15.dp),
                    tint = tint,
                )
            }
            // Only the current channel gets the trailing play marker, so other rows end at the
            // heart button.
            if (isCurrent) {
                Icon(
                    imageVector = Icons.Rounded.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = accent,
                )
            }
        }
    }
}
