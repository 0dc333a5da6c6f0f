/*
 * The My Lists editor that Live TV opens from a list entry (or from its new-list entry): the
 * list's name, category chips that narrow the channel rows, and the rows with a checkmark on each
 * channel in the list. Save writes the name and the items and pushes the list to the account;
 * delete removes it here and on the account.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.db.DesktopProfile
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Edits [list] (its "id" and "name"; a blank id makes a new list) over [channels], the channels
 * Live TV shows, identified by the URL they play under. Items of the list that are not among
 * [channels] are kept as they are.
 */
@Composable
internal fun DesktopChannelList(
    db: DesktopDatabase,
    accountClient: DesktopAccountClient,
    activeProfile: State<DesktopProfile?>,
    strings: AppStrings,
    list: Map<String, Any?>,
    channels: List<Map<String, Any?>>,
    categoryNames: Map<String, String>,
    liveCredentials: List<String>,
    liveExt: String,
    onSaved: (String) -> Unit,
    onDeleted: () -> Unit,
    onClose: () -> Unit,
) {
    // Save and delete run in this scope, so their database and account work happens off the click
    // handler and follows the editor's composition.
    val scope = rememberCoroutineScope()
    val id = list["id"]?.toString().orEmpty()
    // Keyed on the id, so opening another list resets the name, the stored items and the marks; a
    // new list starts with whatever name the map carries.
    val name = remember(id) { mutableStateOf(list["name"]?.toString().orEmpty()) }
    val existing = remember(id) { mutableStateOf(emptyList<Map<String, Any?>>()) }
    val selected = remember(id) { mutableStateOf(emptySet<String>()) }
    // Not keyed on the id, so the chosen category stays when another list opens while the editor
    // stays composed.
    val catFilter = remember { mutableStateOf<String?>(null) }
    // Runs once per id; a new list reads nothing, so it starts with no stored items and no marks.
    // A failed read also leaves both empty.
    LaunchedEffect(id) {
        if (id.isBlank()) return@LaunchedEffect
        existing.value = withContext(Dispatchers.IO) { runCatching { db.customListItemsForSync(id) }.getOrDefault(emptyList()) }
        // Marks start as the stored items' URLs, so stored items that no row shows stay marked and
        // are kept on save.
        selected.value = existing.value.map { it["url"].toString() }.toSet()
    }
    // Rows are keyed by the URL the channel plays under. Blank URLs are dropped, so such channels
    // can't be listed, and two channels with one URL collapse into the later one.
    val byUrl = channels.associateBy { liveChannelUrl(it, liveCredentials, liveExt) }.filterKeys { it.isNotBlank() }
    // Keeps the channels' order. A null filter shows every row. Filtering only hides rows, so
    // marks on hidden channels survive and are saved.
    val urls = byUrl.filterValues { ch -> catFilter.value.let { it == null || UrlNormalizer.matchesCategory(ch, it) } }.keys.toList()

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Default.List, contentDescription = strings.myLists, tint = DesktopUiColors.accent)
            OutlinedTextField(name.value, { name.value = it }, label = { Text(strings.channelListName) }, singleLine = true,
                modifier = Modifier.weight(1f))
            // Save keeps stored items that are still marked, in their stored order, then appends
            // marked channels not already kept, in sync form. Example: stored [A, B], marks {B, C}
            // give [B, C]. The button is off for a blank name, and the name is trimmed. onSaved
            // gets the id that saveDesktopChannelList returns.
            Button(onClick = {
                val kept = existing.value.filter { it["url"].toString() in selected.value }
                val added = byUrl.filterKeys { it in selected.value && kept.none { k -> k["url"] == it } }.map { (url, ch) ->
                    mapOf("url" to url, "name" to ch["name"]?.toString().orEmpty(), "logo" to ch["stream_icon"]?.toString().orEmpty(),
                        "epgId" to ch["epg_channel_id"]?.toString().orEmpty())
                }
                scope.launch { onSaved(saveDesktopChannelList(db, accountClient, activeProfile, id, name.value.trim(), kept + added)) }
            }, enabled = name.value.isNotBlank()) { Text(strings.saveLabel) }
            // Only a stored list can be deleted; a new one has nothing to remove yet.
            if (id.isNotBlank()) {
                // onDeleted runs only after deleteDesktopChannelList returns, so the caller hears
                // of it once the local delete and the account push are done.
                OutlinedButton({ scope.launch { deleteDesktopChannelList(db, accountClient, activeProfile, id); onDeleted() } }) {
                    Text(strings.deleteLabel)
                }
            }
            IconButton(onClose) { Icon(Icons.Default.Close, contentDescription = strings.close, tint = DesktopUiColors.textDim) }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per category. Each chip gets its id and whether it is the current filter.
            items(categoryNames.entries.toList()) { (catId, catName) ->
                val on = catFilter.value == catId
                Box(Modifier.clip(RoundedCornerShape(12.dp)).background(DesktopUiColors.card)
                    .clickable(onClick = DesktopChannelListCategoryClick(on, catId, catFilter))) {
                    // DesktopChannelListCategoryLabel gives back a composable, which is called
                    // here at once.
                    DesktopChannelListCategoryLabel(on, catName)()
                }
            }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // The row count is the filtered URLs, and the row keys and content types are built
            // from that same list.
            items(urls.size, DesktopChannelListItemsKey({ it.toString() }, urls),
                DesktopChannelListItemsContentType(DesktopChannelListItemsNullKey, urls)) { i ->
                val url = urls[i]
                // A row's mark is read from the shared selection, so a click recomposes every row
                // that depends on it.
                val on = url in selected.value
                val channelName = byUrl[url]?.get("name")?.toString().orEmpty()
                // The toggle gets the selection state, the current mark and the URL. The row's
                // name falls back to empty when the channel has no name.
                Row(Modifier.fillMaxWidth().clickable(onClick = DesktopChannelListToggle(selected, on, url)).padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (on) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked, contentDescription = channelName,
                        tint = if (on) DesktopUiColors.accent else DesktopUiColors.textDim)
                    Spacer(Modifier.width(12.dp))
                    Text(channelName, color = DesktopUiColors.text)
                }
            }
        }
    }
}

/**
 * Saves a list (a blank [id] makes a new one) and its [items] in sync form (url, name, logo,
 * epgId; their order is the list's), then pushes it to the account. Gives the list's id.
 */
internal suspend fun saveDesktopChannelList(
    db: DesktopDatabase,
    accountClient: DesktopAccountClient,
    activeProfile: State<DesktopProfile?>,
    id: String,
    name: String,
    items: List<Map<String, Any?>>,
): String = withContext(Dispatchers.IO) {
    // The list row is written first, because the items and the push need its id. For a blank id
    // this is the new list's id.
    val listId = db.upsertCustomList(id, name)
    db.setCustomListItems(listId, items)
    // The push comes after both local writes, so the account receives what was just stored.
    pushLists(accountClient, items, listId, name, activeProfile)
    // The caller gets the stored id, which for a new list differs from the blank id it passed in.
    listId
}

/** Deletes a list here, then on the account. */
internal suspend fun deleteDesktopChannelList(
    db: DesktopDatabase,
    accountClient: DesktopAccountClient,
    activeProfile: State<DesktopProfile?>,
    id: String,
) = withContext(Dispatchers.IO) {
    // The local delete comes first, and both steps run on the IO dispatcher, away from the UI
    // thread.
    db.deleteCustomList(id)
    pushDeletedListToAccount(accountClient, id, activeProfile)
}
