/*
 * The MULTIVIEW screen: a 2x2 grid of cells, each playing a live channel in its own embedded vlcj
 * player on the shared factory. An empty cell offers a picker over the parental-filtered live
 * channels. One cell is heard at a time and the others are muted; a cell can be popped out into
 * its own window, fill the screen, or be cleared. Cells past the Xtream account's connection limit
 * are locked, with a warning above the grid.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdadex.iptvstream.desktop.components.ErrorRetry
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppStrings
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The grid's side: two rows of two cells. */
private const val GRID_SIDE = 2

/**
 * The grid's cells, the open picker, the heard cell and the full-screen cell are all state held
 * here and passed down to each slot, which reads and writes them directly.
 */
@Composable
internal fun DesktopMultiviewScreen(db: DesktopDatabase, strings: AppStrings, sourceRev: Int) {
    // Starts empty; slots read it with getOrNull, so an index the list does not reach counts as an
    // empty cell.
    val cells = remember { mutableStateListOf<DesktopMultiviewCell?>() }
    val pickerFor = remember { mutableStateOf<Int?>(null) }
    // Cell 0 is heard at first, whether or not it plays anything.
    val audioCell = remember { mutableStateOf(0) }
    val fullCell = remember { mutableStateOf<Int?>(null) }
    // Stays 0 until loaded; 0 means no known limit, so no cell is locked and no warning is shown.
    val maxConnections = remember { mutableStateOf(0) }
    val channels = remember { mutableStateOf(emptyList<DesktopLiveChannelRef>()) }
    // The limit is a network call; the channels load after it, so no pick precedes the limit.
    LaunchedEffect(sourceRev) {
        withContext(Dispatchers.IO) {
            maxConnections.value = loadMaxConnections(db)
            // The parental setting is read at load time, so the picker's list follows the setting
            // as it was when sourceRev last changed.
            channels.value = loadVisibleLiveChannels(db, desktopParentalEnabled(db))
        }
    }
    val limit = maxConnections.value
    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The warning appears only for a limit from 1 to 3, below the four cells; for example, a
        // limit of 2 warns and locks cells 2 and 3. It is hidden while a cell fills the screen.
        if (limit in 1 until GRID_SIDE * GRID_SIDE && fullCell.value == null) {
            val warning = strings.multiviewConnWarnFmt.format(limit)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Warning, contentDescription = warning, tint = Color(0xFFFFC107), modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text(warning, color = DesktopUiColors.textDim, fontSize = 13.sp)
            }
        }
        // Cells keep their key when one fills the screen, so its player goes on playing.
        for (row in 0 until GRID_SIDE) key(row) {
            // With a full-screen cell only its row is built: for example, cell 3 gives 3 / 2 = 1,
            // the second row.
            val full = fullCell.value
            if (full == null || full / GRID_SIDE == row) Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (col in 0 until GRID_SIDE) {
                    // Row-major numbering: row 1, column 0 is cell 2.
                    val index = row * GRID_SIDE + col
                    key(index) {
                        // Within the kept row only the full-screen cell is built, and the weight
                        // lets it take the whole width.
                        if (full == null || full == index) {
                            MultiviewCellSlot(index, limit, cells, pickerFor, channels.value, audioCell, fullCell, strings, Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/** One grid slot: locked past the limit, else the picker, the add button, or the playing cell. */
@Composable
private fun MultiviewCellSlot(
    index: Int,
    limit: Int,
    cells: SnapshotStateList<DesktopMultiviewCell?>,
    pickerFor: MutableState<Int?>,
    channels: List<DesktopLiveChannelRef>,
    audioCell: MutableState<Int>,
    fullCell: MutableState<Int?>,
    strings: AppStrings,
    modifier: Modifier,
) {
    // Null both for a cell the list does not reach and for a cell whose channel was cleared.
    val ch = cells.getOrNull(index)?.channel
    Box(modifier.fillMaxSize().background(DesktopUiColors.card), contentAlignment = Alignment.Center) {
        when {
            // A cell is locked when the limit is positive and its index is at or past the limit;
            // for example, with a limit of 3 only cell 3 is locked. The lock wins even over a cell
            // that already has a channel.
            limit in 1..index -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Filled.Lock, contentDescription = strings.multiviewCellLocked, tint = DesktopUiColors.textDim,
                    modifier = Modifier.size(32.dp))
                Text(strings.multiviewCellLocked, color = DesktopUiColors.textDim)
            }
            // Keyed by URL, so a new channel in the same cell builds a new player and disposes of
            // the old one.
            ch != null -> key(ch.url) {
                MultiviewCellPlayer(index, ch, audioCell, fullCell, strings) {
                    // Clearing keeps the cell's entry in the list and drops only its channel; a
                    // cell that filled the screen also leaves full screen, so the grid comes back.
                    cells[index]?.channel = null
                    if (fullCell.value == index) fullCell.value = null
                }
            }
            // pickerFor holds one index, so opening the picker in one cell closes it in any other.
            pickerFor.value == index -> ChannelPicker(index, limit, cells, pickerFor, channels, strings)
            else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                IconButton(onClick = { pickerFor.value = index }) {
                    Icon(Icons.Filled.Add, contentDescription = strings.multiviewAdd, tint = DesktopUiColors.accent,
                        modifier = Modifier.size(40.dp))
                }
                Text(strings.multiviewAdd, color = DesktopUiColors.textDim)
            }
        }
    }
}

/** The picker inside an empty cell: a click puts the channel in the cell and closes the picker. */
@Composable
private fun ChannelPicker(
    index: Int,
    limit: Int,
    cells: SnapshotStateList<DesktopMultiviewCell?>,
    pickerFor: MutableState<Int?>,
    channels: List<DesktopLiveChannelRef>,
    strings: AppStrings,
) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(DesktopUiColors.bar), verticalAlignment = Alignment.CenterVertically) {
            Text(strings.multiviewPick, color = DesktopUiColors.text, modifier = Modifier.weight(1f).padding(start = 12.dp))
            // Closing only clears pickerFor and leaves the cell empty.
            IconButton(onClick = { pickerFor.value = null }) {
                Icon(Icons.Filled.Close, contentDescription = strings.close, tint = DesktopUiColors.textDim)
            }
        }
        if (channels.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(strings.noChannelsFound, color = DesktopUiColors.textDim) }
        } else LazyColumn(Modifier.fillMaxSize()) {
            // Items are keyed by stream URL, the same key the playing cell uses.
            items(channels, key = { it.url }) { ch ->
                Text(
                    "${ch.num}  ${ch.name}", color = DesktopUiColors.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth().clickable(onClick = AssignChannelAndClosePicker(index, ch, limit, cells, pickerFor))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/**
 * A cell that plays [ch]: a bar with its sound, name, state, popout, fill and clear above the
 * video. The player starts once its surface shows, and its teardown runs off the UI thread.
 */
@Composable
private fun MultiviewCellPlayer(
    index: Int,
    ch: DesktopLiveChannelRef,
    audioCell: MutableState<Int>,
    fullCell: MutableState<Int?>,
    strings: AppStrings,
    onClear: () -> Unit,
) {
    // Created once for this cell's composition; the result is kept, so a failure is not retried
    // until the cell is cleared and filled again.
    val created = remember { createDesktopMediaPlayer(hardwareAcceleration = true) }
    val component = created.getOrNull()
    if (component == null) {
        // The retry action clears the cell, sending it back to the add button.
        ErrorRetry("${strings.playerInitFailed}\n${created.exceptionOrNull()?.message.orEmpty()}", onClear)
        return
    }
    // Both start false and are changed only by the event listener built below, which drives the
    // spinner and the error icon.
    val playing = remember { mutableStateOf(false) }
    val streamError = remember { mutableStateOf(false) }
    // derivedStateOf limits recomposition to changes in whether this cell is the heard one, not
    // every change of audioCell.
    val audioNow: State<Boolean> = remember { derivedStateOf { audioCell.value == index } }
    val full = fullCell.value == index
    // The accent border marks the one cell whose sound is heard.
    val border = if (audioNow.value) DesktopUiColors.accent else Color.Transparent
    Column(Modifier.fillMaxSize().border(2.dp, border)) {
        Row(Modifier.fillMaxWidth().background(DesktopUiColors.bar), verticalAlignment = Alignment.CenterVertically) {
            // Taking the sound here removes it from whichever cell had it, since audioCell holds a
            // single index.
            IconButton(onClick = { audioCell.value = index }) {
                Icon(if (audioNow.value) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                    contentDescription = strings.multiviewAudio,
                    tint = if (audioNow.value) DesktopUiColors.accent else DesktopUiColors.textDim)
            }
            Text(ch.name, color = DesktopUiColors.text, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // An error icon replaces the spinner; once playing without error neither is shown.
            when {
                streamError.value -> Icon(Icons.Filled.ErrorOutline, contentDescription = strings.playbackError, tint = Color(0xFFE53935))
                !playing.value -> CircularProgressIndicator(Modifier.size(18.dp), color = DesktopUiColors.accent, strokeWidth = 2.dp)
            }
            // The popout opens the same URL in its own window, and this cell keeps playing.
            IconButton(onClick = { DesktopPopoutPlayer.open(ch.url, ch.name) }) {
                Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = strings.multiviewPopout, tint = DesktopUiColors.textDim)
            }
            // The same button enters and leaves full screen, depending on whether this cell is the
            // full one.
            IconButton(onClick = { fullCell.value = if (full) null else index }) {
                Icon(if (full) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen, contentDescription = strings.multiviewFullscreen,
                    tint = DesktopUiColors.textDim)
            }
            IconButton(onClick = onClear) {
                Icon(Icons.Filled.Close, contentDescription = strings.clear, tint = DesktopUiColors.textDim)
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth().background(Color.Black)) {
            val mp = component.mediaPlayer()
            val surface = component.videoSurfaceComponent()
            val listener = remember { MultiviewCellListener(index, ch, audioNow, this, playing, streamError) }
            // Keyed on Unit, so this runs once per player; a new channel gets a new run through
            // key(ch.url) above.
            DisposableEffect(Unit) {
                // Shared by the start lambda, the hierarchy listener and the teardown: disposed
                // stops a start that comes after teardown, and started keeps play from being
                // called twice.
                val disposed = Ref.BooleanRef()
                val started = Ref.BooleanRef()
                // Play is called only once the AWT video surface is showing; the direct call and
                // the hierarchy listener both go through this check, so whichever comes first
                // starts the stream and the other does nothing.
                val startWhenShowing = {
                    if (surface.isShowing && !started.element && !disposed.element) {
                        started.element = true
                        // Both caching options are VLC values in milliseconds, here 400 each for
                        // network and live streams.
                        mp.media().play(ch.url, ":network-caching=400", ":live-caching=400")
                    }
                }
                // Only a change in the SHOWING bit of the hierarchy flags triggers a start; other
                // hierarchy changes are ignored.
                val hierarchy = HierarchyListener { e ->
                    if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) startWhenShowing()
                }
                // Registered before any start, so the listener already receives the player's first
                // events.
                mp.events().addMediaPlayerEventListener(listener)
                surface.addHierarchyListener(hierarchy)
                // Covers the case where the surface is already showing, when no SHOWING_CHANGED
                // event would follow.
                startWhenShowing()
                // The teardown receives the disposed flag together with the listeners and the
                // component, so it can unhook them and release the player.
                MultiviewDisposeEffect(disposed, surface, hierarchy, this, component, listener)
            }
            // Moving the sound to or from this cell applies at once to a playing stream.
            LaunchedEffect(audioNow.value) { applyAudio(mp, audioNow.value) }
            // The vlcj component is placed into the Compose layout through SwingPanel; the factory
            // returns the component already created for this cell.
            SwingPanel(factory = { component }, modifier = Modifier.fillMaxSize())
        }
    }
}
