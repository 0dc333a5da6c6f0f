/*
 * Renders one row of a library list from a loosely typed map entry, serving both the playback
 * history list and the watch-later list depending on the history flag. The row shows artwork, type
 * labels, one primary action (resume, open details or play) and a removal button that deletes the
 * entry locally and on the account. The caller owns the shared busy, revision and error states. Busy
 * blocks overlapping deletions, a successful delete increments revision so the caller can reload,
 * and a failure writes a message into error.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.MediaUtils.formatPlaybackTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of a library entry card: artwork, title/labels and the action buttons.
@Composable
internal fun ColumnScope.LibraryEntryCard(
    entry: Map<String, Any>,
    isLive: Boolean,
    artFallback: Painter,
    history: Boolean,
    onPlay: (Map<String, Any>) -> Unit,
    onOpenDetails: ((Map<String, Any>) -> Unit)?,
    scope: CoroutineScope,
    db: DesktopDatabase,
    strings: AppStrings,
    isSeries: Boolean,
    busy: MutableState<Boolean>,
    revision: MutableState<Int>,
    error: MutableState<String>,
) {
    Row(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only values starting with "http" in any case are used as an image URL. Anything else,
        // such as a blank or local icon value, leaves the model null so the fallback painter is
        // drawn.
        val posterUrl = entry["stream_icon"]?.toString()?.takeIf { it.startsWith("http", ignoreCase = true) }
        // Live channels get a wide 96x64 box with Fit so logos are not cut off. Other entries get
        // a 64x88 poster box with Crop.
        AsyncImage(
            model = posterUrl,
            contentDescription = null,
            modifier = Modifier
                .then(if (isLive) Modifier.size(96.dp, 64.dp) else Modifier.size(64.dp, 88.dp))
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            placeholder = artFallback,
            error = artFallback,
            fallback = artFallback,
            contentScale = if (isLive) ContentScale.Fit else ContentScale.Crop,
        )
        // The weight lets the text column take the remaining width, which keeps the buttons at the
        // end of the row.
        Column(Modifier.weight(1f)) {
            Text(entry["name"].toString(), style = MaterialTheme.typography.titleMedium)
            Text(
                when {
                    // isSeries wins over the entry's own type field, and only the exact string
                    // "live" gets the live TV label.
                    isSeries -> strings.seriesLabel
                    entry["type"]?.toString() == "live" -> strings.liveTv
                    else -> strings.movieVideoLabel
                },
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
            // The watch-later label appears only in the watch-later list, and never for live
            // entries.
            if (!history && !isLive) {
                Text(
                    strings.watchLaterLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (history) {
                // positionMs may be any Number. A missing or non-numeric value is shown as zero.
                Text(
                    strings.lastPositionFmt.format(formatPlaybackTime((entry["positionMs"] as? Number)?.toLong() ?: 0L)),
                )
            }
        }
        // In history mode the primary button always resumes. Otherwise a non-live entry opens
        // details when a callback is supplied, and live entries or entries without a callback play
        // directly.
        if (history) {
            Button({ onPlay(entry) }) {
                Text(strings.playerResume)
            }
        } else if (!isLive && onOpenDetails != null) {
            Button({ onOpenDetails(entry) }) {
                // The details label may be empty, so an icon named by it leads the button.
                Icon(Icons.Filled.Info, contentDescription = strings.details)
                Text(strings.details)
            }
        } else {
            Button({ onPlay(entry) }) {
                Text(strings.playAction)
            }
        }
        if (history) {
            // The removal asks first, naming the entry (historyRemoveFmt).
            val confirmRemove = remember { mutableStateOf(false) }
            OutlinedButton(
                onClick = OpenConfirmRemove(confirmRemove),
                enabled = !busy.value,
            ) {
                Text(strings.historyRemoveTitle)
            }
            if (confirmRemove.value) {
                AlertDialog(
                    onDismissRequest = CloseConfirmRemove(confirmRemove),
                    title = { Text(strings.historyRemoveTitle) },
                    text = { Text(strings.historyRemoveFmt.format(entry["name"].toString())) },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                confirmRemove.value = false
                                scope.launch {
                                    // This check runs inside the coroutine as well as through enabled. A
                                    // second click that lands before recomposition disables the button
                                    // therefore returns without issuing another delete.
                                    if (busy.value) return@launch
                                    busy.value = true
                                    try {
                                        // The entry goes by its id locally and by its URL on the account.
                                        removeHistoryEverywhere(db, entry["id"].toString(), entry["direct_url"].toString())
                                        // Incrementing revision is the only success signal the caller
                                        // receives.
                                        revision.value++
                                    } catch (e: Exception) {
                                        error.value = e.message ?: strings.errorUnknown
                                    } finally {
                                        // Busy is cleared on both success and failure, so the buttons become
                                        // enabled again.
                                        busy.value = false
                                    }
                                }
                            },
                        ) { Text(strings.removeLabel) }
                    },
                    dismissButton = { TextButton(onClick = CloseConfirmRemove(confirmRemove)) { Text(strings.dismissLabel) } },
                )
            }
        }
        if (!history) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        if (busy.value) return@launch
                        busy.value = true
                        try {
                            // This follows the same guarded pattern as the history removal, but
                            // removes the favourite, locally and on the account, by its URL.
                            removeFavoriteEverywhere(db, entry["direct_url"].toString(), entry["name"].toString(),
                                entry["stream_icon"]?.toString().orEmpty())
                            revision.value++
                        } catch (e: Exception) {
                            error.value = e.message ?: strings.errorUnknown
                        } finally {
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value,
            ) {
                Text(strings.removeLabel)
            }
        }
    }
}
