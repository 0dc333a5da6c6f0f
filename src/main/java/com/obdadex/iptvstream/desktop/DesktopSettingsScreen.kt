/*
 * The SETTINGS screen, in its plainest form: the playlist sources section. Each source shows its
 * account info (expiry and connections), and can be made active, merged into the catalogue,
 * edited, given a guide URL and deleted after a confirmation. Below the sources come the sections
 * of DesktopSettingsSection.kt: language, appearance, parental control, and data with about.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallMerge
import androidx.compose.material.icons.filled.CallSplit
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The screen's state is made here and passed down. SourceRow and SourceEditDialog bump
 * playlistsRev after a change, which reloads the sources and their account info. sourceMsg holds
 * the last result text, and editTarget holds the source whose edit dialog is open.
 */
@Composable
internal fun DesktopSettingsScreen(
    db: DesktopDatabase,
    accountClient: DesktopAccountClient,
    strings: AppStrings,
    onSourceChanged: (String) -> Unit,
) {
    // This starts empty and is handed to refreshPlaylists with subInfo, so the no-sources line
    // shows until the first load returns.
    val playlists = remember { mutableStateOf(emptyList<DesktopDatabase.DesktopPlaylistRecord>()) }
    // Account info is keyed by playlist id; a source with no entry gets a null info in SourceRow
    // and shows no account line.
    val subInfo = remember { mutableStateOf(emptyMap<String, Map<String, Any?>>()) }
    // This counter only keys the LaunchedEffect below: any increment, for example 0 to 1 after a
    // switch, runs refreshPlaylists again.
    val playlistsRev = remember { mutableStateOf(0) }
    val sourceMsg = remember { mutableStateOf("") }
    val editTarget = remember { mutableStateOf<DesktopDatabase.DesktopPlaylistRecord?>(null) }
    // It runs at first composition and again on every revision change; a change while a load is
    // still running cancels that load and starts a new one.
    LaunchedEffect(playlistsRev.value) { refreshPlaylists(db, playlists, subInfo) }

    // Sources and the settings cards share this one scroll, so a long source list pushes the
    // sections down rather than scrolling on its own.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp).widthIn(max = 820.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ifBlank falls back to the shorter label whenever the longer string is blank in the
        // current language.
        Text(strings.settingsTitle.ifBlank { strings.settings }, color = DesktopUiColors.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(strings.managePlaylistsAndSources.ifBlank { strings.playlists }, color = DesktopUiColors.textDim)
        // sourceMsg keeps the last result until a later action replaces it; a blank message hides
        // the line.
        if (sourceMsg.value.isNotBlank()) Text(sourceMsg.value, color = DesktopUiColors.accent)
        if (playlists.value.isEmpty()) Text(strings.noSourcesYet, color = DesktopUiColors.textDim)
        playlists.value.forEach { pl ->
            SourceRow(db, accountClient, strings, pl, subInfo.value[pl.id], onSourceChanged, playlistsRev, sourceMsg, editTarget)
        }
        // The sections are rebuilt on every recomposition and drawn by their order value, not by
        // their list position.
        desktopSettingsSections(db, accountClient, strings).sortedBy { it.order }.forEach { DesktopSettingsSectionCard(it) }
    }
    // The dialog is outside the column, so it is not part of the scrolling content; setting
    // editTarget to null removes it.
    editTarget.value?.let { target ->
        SourceEditDialog(db, accountClient, strings, target, onSourceChanged, editTarget, playlistsRev, sourceMsg)
    }
}

@Composable
private fun SourceRow(
    db: DesktopDatabase,
    accountClient: DesktopAccountClient,
    strings: AppStrings,
    pl: DesktopDatabase.DesktopPlaylistRecord,
    info: Map<String, Any?>?,
    onSourceChanged: (String) -> Unit,
    playlistsRev: MutableState<Int>,
    sourceMsg: MutableState<String>,
    editTarget: MutableState<DesktopDatabase.DesktopPlaylistRecord?>,
) {
    // Jobs launched from this scope are cancelled if this row leaves composition, such as when a
    // reload drops its source.
    val scope = rememberCoroutineScope()
    val confirmRemove = remember { mutableStateOf(false) }
    // Keyed on the id, so a row slot reused for another source reloads that source's guide URL.
    // Typing changes only this state until the save button writes it.
    val guideUrl = remember(pl.id) { mutableStateOf(loadGuideUrl(db, pl.id)) }
    Column(
        Modifier.fillMaxWidth().background(DesktopUiColors.card, RoundedCornerShape(12.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(pl.name, color = DesktopUiColors.text, fontWeight = FontWeight.Bold)
                Text("${pl.type} · ${pl.url}", color = DesktopUiColors.textDim, fontSize = 12.sp)
                info?.let {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(desktopSubInfoText(strings, it), color = DesktopUiColors.textDim, fontSize = 12.sp)
                        // The connection count shows only when the account gives max_connections.
                        desktopSubConnections(it)?.let { cons ->
                            Icon(Icons.Default.People, contentDescription = null, tint = DesktopUiColors.textDim, modifier = Modifier.size(14.dp))
                            Text(cons, color = DesktopUiColors.textDim, fontSize = 12.sp)
                        }
                    }
                }
            }
            // The active source gets a label instead of the button, so only inactive sources can
            // be switched to.
            if (pl.isActive) {
                Text(strings.sourceActive, color = DesktopUiColors.accent, modifier = Modifier.padding(horizontal = 8.dp))
            } else {
                OutlinedButton(onClick = {
                    scope.launch(Dispatchers.IO) { switchActivePlaylist(db, pl, onSourceChanged, playlistsRev, sourceMsg, strings) }
                }) { Text(strings.sourceActivate) }
            }
            IconButton(onClick = {
                scope.launch(Dispatchers.IO) { togglePlaylistMerged(db, pl, onSourceChanged, playlistsRev, sourceMsg) }
            }) {
                // The icon shows the action a click would take: split for a merged source, merge
                // otherwise.
                Icon(if (pl.merged) Icons.Default.CallSplit else Icons.Default.CallMerge,
                    contentDescription = if (pl.merged) strings.playlistSplitAction else strings.playlistMergeAction,
                    tint = if (pl.merged) DesktopUiColors.accent else DesktopUiColors.textDim)
            }
            IconButton(onClick = { editTarget.value = pl }) {
                Icon(Icons.Default.Edit, contentDescription = strings.sourceEdit, tint = DesktopUiColors.textDim)
            }
            // The trailing () calls the composable function that RemoveConfirmButton returns; the
            // dialog below reads the same confirmRemove flag.
            RemoveConfirmButton(confirmRemove)()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(guideUrl.value, { guideUrl.value = it }, leadingIcon = { FieldIcon(Icons.Default.DateRange, strings.epgGuideUrl) },
                singleLine = true, modifier = Modifier.weight(1f))
            // The URL is trimmed and stored under epg_url_<id>, the key desktopSaveGuideUrl also
            // writes; saving an empty field stores a blank value.
            IconButton(onClick = { scope.launch(Dispatchers.IO) { db.setSetting("epg_url_${pl.id}", guideUrl.value.trim()) } }) {
                Icon(Icons.Default.Save, contentDescription = strings.saveEpgUrl, tint = DesktopUiColors.textDim)
            }
        }
    }
    // The flag is cleared before the delete is launched, so the dialog is gone while the IO job
    // runs.
    if (confirmRemove.value) {
        AlertDialog(
            onDismissRequest = CloseConfirmRemove(confirmRemove),
            title = { Text(strings.sourceDeleteQ) },
            text = { Text(strings.sourceDeleteMsg) },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove.value = false
                    scope.launch(Dispatchers.IO) {
                        deletePlaylistAndReport(accountClient, db, pl, onSourceChanged, strings, playlistsRev, sourceMsg)
                    }
                }) { Text(strings.deleteLabel) }
            },
            dismissButton = { TextButton(onClick = CloseConfirmRemove(confirmRemove)) { Text(strings.dismissLabel) } },
        )
    }
}

@Composable
private fun SourceEditDialog(
    db: DesktopDatabase,
    accountClient: DesktopAccountClient,
    strings: AppStrings,
    target: DesktopDatabase.DesktopPlaylistRecord,
    onSourceChanged: (String) -> Unit,
    editTarget: MutableState<DesktopDatabase.DesktopPlaylistRecord?>,
    playlistsRev: MutableState<Int>,
    sourceMsg: MutableState<String>,
) {
    val scope = rememberCoroutineScope()
    // The fields are seeded from the target and keyed on its id, so opening a different source
    // starts from that source's values.
    val eName = remember(target.id) { mutableStateOf(target.name) }
    val eUrl = remember(target.id) { mutableStateOf(target.url) }
    val eUser = remember(target.id) { mutableStateOf(target.username) }
    val ePass = remember(target.id) { mutableStateOf(target.password) }
    // The busy flag disables Save once it is clicked, so a second click cannot launch a second
    // save. It is handed to saveDesktopPlaylistEdit together with editTarget.
    val eBusy = remember(target.id) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { editTarget.value = null },
        title = { Text(strings.sourceEditTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(eName.value, { eName.value = it }, leadingIcon = { FieldIcon(Icons.Default.Label, strings.playlistName) }, singleLine = true)
                OutlinedTextField(eUrl.value, { eUrl.value = it },
                    leadingIcon = { FieldIcon(Icons.Default.Link, if (target.type == "XTREAM") strings.serverUrl else strings.playlistUrl) }, singleLine = true)
                // Only XTREAM shows the user and password fields; for other types, eUser and ePass
                // keep the target's values and are still passed to the save.
                if (target.type == "XTREAM") {
                    OutlinedTextField(eUser.value, { eUser.value = it }, leadingIcon = { FieldIcon(Icons.Default.Person, strings.username) }, singleLine = true)
                    OutlinedTextField(ePass.value, { ePass.value = it }, leadingIcon = { FieldIcon(Icons.Default.Lock, strings.password) }, singleLine = true)
                } else {
                    Text(strings.m3uRefreshNote, color = DesktopUiColors.textDim, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                eBusy.value = true
                scope.launch(Dispatchers.IO) {
                    saveDesktopPlaylistEdit(target, eUrl, db, eName, eUser, ePass, accountClient, strings, onSourceChanged,
                        eBusy, editTarget, playlistsRev, sourceMsg)
                }
            }, enabled = !eBusy.value,
                colors = ButtonDefaults.buttonColors(containerColor = DesktopUiColors.accent, contentColor = Color.White)) {
                Text(strings.saveLabel)
            }
        },
        dismissButton = { TextButton(onClick = { editTarget.value = null }) { Text(strings.dismissLabel) } },
    )
}

/**
 * The account line of an Xtream source: days left, expired or unlimited (exp_date is in epoch
 * seconds; none means unlimited), and whether it is a trial.
 */
internal fun desktopSubInfoText(strings: AppStrings, info: Map<String, Any?>, nowMs: Long = System.currentTimeMillis()): String {
    // The value is read as text and parsed through Double, so both "1700000000" and 1.7E9 become
    // 1700000000L; text that does not parse becomes null.
    val exp = info["exp_date"]?.toString()?.toDoubleOrNull()?.toLong()
    val expiry = when {
        exp == null || exp <= 0 -> strings.unlimitedLabel
        // Seconds are turned into milliseconds before comparing. The days left are floored by
        // integer division: 1.5 days, which is 129600000 ms, divided by 86400000 shows 1.
        exp * 1000 <= nowMs -> strings.expiredLabel
        else -> "${(exp * 1000 - nowMs) / 86_400_000L} ${strings.daysLeftLabel}"
    }
    // is_trial counts only when its text is exactly "1".
    val trial = if (info["is_trial"]?.toString() == "1") " · ${strings.trialLabel}" else ""
    return "${strings.subscriptionLabel}: $expiry$trial"
}

/** Active and allowed connections of an Xtream account ("1/2"); null when it gives no limit. */
internal fun desktopSubConnections(info: Map<String, Any?>): String? {
    // A missing or unparsable max_connections returns null and hides the whole count. A missing
    // active_cons counts as 0, so a max of "2" with no active value shows "0/2".
    val max = info["max_connections"]?.toString()?.toDoubleOrNull()?.toInt() ?: return null
    val active = info["active_cons"]?.toString()?.toDoubleOrNull()?.toInt() ?: 0
    return "$active/$max"
}
