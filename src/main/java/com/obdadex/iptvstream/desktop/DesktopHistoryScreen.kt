/*
 * The HISTORY screen: the active profile's watch history, newest first, each entry a
 * LibraryEntryCard in its history mode (art, name, kind, last position). Resume takes the entry's
 * way in (an episode resumes with its series queued, a movie opens its details, a channel plays),
 * one entry is removed after its confirm and the whole history is cleared after its own; both
 * reach the account too.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdadex.iptvstream.desktop.components.LoadingIndicator
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the history on the IO dispatcher whenever `sourceRev` or `revision` changes. It hands
 * `busy`, `revision` and `note` to every card as shared state, so whatever a card writes to them
 * reaches this screen: a bumped `revision` reloads the list, and a set `note` shows in the message
 * line.
 */
@Composable
internal fun DesktopHistoryScreen(
    db: DesktopDatabase,
    strings: AppStrings,
    sourceRev: Int,
    app: DesktopAppState,
    player: DesktopPlayerState,
    currentScreen: MutableState<DesktopScreen>,
) {
    // The scope belongs to this composition, so the clear launched from the dialog below is
    // cancelled if the screen leaves. The same scope is passed to each card.
    val scope = rememberCoroutineScope()
    // Null means not loaded yet and shows the loading indicator. An empty list means loaded with
    // no entries. A failing `getHistory` also yields an empty list, so a read error looks like an
    // empty history.
    val entries = remember { mutableStateOf<List<Map<String, Any>>?>(null) }
    // Shared with the cards; while it is true the clear button is disabled.
    val busy = remember { mutableStateOf(false) }
    val revision = remember { mutableStateOf(0) }
    // One message line for this screen and its cards: the clear's outcome and anything a card
    // writes.
    val note = remember { mutableStateOf("") }
    // Drives the clear-history dialog shown at the end of this function.
    val confirmClear = remember { mutableStateOf(false) }
    // The parental setting is re-read only when `sourceRev` changes. `ways` is rebuilt only when
    // that setting flips, so the entry callbacks keep their instance otherwise.
    val parentalLocked = remember(sourceRev) { desktopParentalEnabled(db) }
    val ways = remember(parentalLocked) { DesktopEntryWays(app, player, db, currentScreen, DesktopScreen.HISTORY, parentalLocked) }
    val artFallback = rememberDesktopArtFallback()
    // Both keys restart the load: a new source revision, or any bump of `revision` by a card or by
    // the clear below.
    LaunchedEffect(sourceRev, revision.value) {
        entries.value = withContext(Dispatchers.IO) { runCatching { db.getHistory() }.getOrDefault(emptyList()) }
    }
    // Copied into a local so the null check below smart-casts it.
    val list = entries.value
    if (list == null) {
        LoadingIndicator()
        return
    }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.History, contentDescription = strings.history, tint = DesktopUiColors.text)
            Spacer(Modifier.weight(1f))
            // The clear button appears only when there is something to clear.
            if (list.isNotEmpty()) OutlinedButton(onClick = OpenConfirmRemove(confirmClear), enabled = !busy.value) { Text(strings.clearAction) }
        }
        if (note.value.isNotBlank()) Text(note.value, color = DesktopUiColors.accent)
        if (list.isEmpty()) {
            Box(Modifier.fillMaxSize()) { Text(strings.historyEmpty, color = DesktopUiColors.textDim, modifier = Modifier.align(Alignment.Center)) }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys are the entry ids as strings. A lazy list rejects duplicate keys, so ids
                // must be unique within the history.
                items(list, key = { it["id"].toString() }) { entry ->
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = DesktopUiColors.card)) {
                        // Passing `true` puts the card in its history mode with `ways::resume` as
                        // its action and no second callback. The live and episode flags come from
                        // the entry's type.
                        LibraryEntryCard(entry, entry["type"] == "live", artFallback, true, ways::resume, null, scope, db, strings,
                            entry["type"] == "episode", busy, revision, note)
                    }
                }
            }
        }
    }
    // The dialog closes itself before the clear starts, so a second confirm cannot be pressed
    // during the clear.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = CloseConfirmRemove(confirmClear),
            title = { Text(strings.clearHistoryTitle) },
            text = { Text(strings.clearHistoryText) },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear.value = false
                    scope.launch {
                        // The clear runs off the UI thread and reports through a `Result` instead
                        // of throwing.
                        val cleared = withContext(Dispatchers.IO) { clearHistoryEverywhere(db) }
                        // A failure shows its message in the format string, or `errorUnknown` when
                        // the exception has none. Success shows `historyCleared`.
                        note.value = cleared.exceptionOrNull()?.let { strings.historyClearFailedFmt.format(it.message ?: strings.errorUnknown) }
                            ?: strings.historyCleared
                        // The list reloads after success and after failure alike, so it shows
                        // whatever the database still holds.
                        revision.value++
                    }
                }) { Text(strings.clearAction) }
            },
            dismissButton = { TextButton(onClick = CloseConfirmRemove(confirmClear)) { Text(strings.dismissLabel) } },
        )
    }
}
