/*
 * The LIVE_TV screen: categories (with favourites and the user's custom lists as filters) beside
 * the channel list. Each channel shows its logo, name, the programme now on with its progress and
 * the next one, from the source's XMLTV guide or the Xtream short EPG, and a favourite star. A
 * click plays the channel. Parental control hides locked channels and categories. The guide entry
 * shows the same channels in the TV guide (epg.DesktopEpgScreen); a list entry's edit button and
 * the new-list entry open the My Lists editor (DesktopChannelList).
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obdadex.iptvstream.desktop.components.ErrorRetry
import com.obdadex.iptvstream.desktop.components.LoadingIndicator
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.db.DesktopProfile
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.epg.ChannelEpgData
import com.obdadex.iptvstream.desktop.epg.DesktopEpgManager
import com.obdadex.iptvstream.desktop.epg.DesktopEpgScreen
import com.obdadex.iptvstream.desktop.epg.EpgProgram
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.MediaUtils
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * FAVORITES_FILTER and LIST_FILTER are values of selected kept beside plain category ids. The
 * shown filter tests FAVORITES_FILTER by equality and LIST_FILTER as a prefix, with a list's id
 * appended, before it falls back to category matching.
 */
private const val FAVORITES_FILTER = "\u0000fav"
private const val LIST_FILTER = "\u0000list:"

/**
 * All screen state lives in remembered values. One effect loads the catalog, favourites and guide,
 * and two more load the custom lists and the selected list's URLs. Each recomposition derives the
 * visible categories, the channels and the shown subset from that state. The right pane then picks
 * one view in a fixed order.
 */
@Composable
internal fun DesktopLiveTvScreen(
    db: DesktopDatabase,
    epgManager: DesktopEpgManager,
    strings: AppStrings,
    sourceRev: Int,
    onPlayStream: (String, String, String) -> Unit,
    accountClient: DesktopAccountClient,
    activeProfile: State<DesktopProfile?>,
    onPlayCatchup: (String, String, String) -> Unit,
    onAddSource: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val liveCredentials = remember { mutableStateOf(emptyList<String>()) }
    val streams = remember { mutableStateOf(emptyList<Map<String, Any?>>()) }
    val categories = remember { mutableStateOf(emptyList<Map<String, Any?>>()) }
    val catalogError = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val noSource = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    val selected = remember { mutableStateOf("") }
    val favoriteUrls = remember { mutableStateOf(emptySet<String>()) }
    val customLists = remember { mutableStateOf(emptyList<Map<String, Any?>>()) }
    val listUrls = remember { mutableStateOf(emptySet<String>()) }
    val guide = remember { mutableStateOf(emptyMap<String, List<EpgProgram>>()) }
    val shortEpg = remember { mutableStateMapOf<String, ChannelEpgData>() }
    // A ConcurrentHashMap key set can be changed from coroutines on different threads without a
    // lock. It is handed to EpgGuideCollector with shortEpg.
    val shortEpgInflight = remember { ConcurrentHashMap.newKeySet<String>() }
    // Keyed on sourceRev only, so the parental setting is read again when the source revision
    // changes, not on every recomposition.
    val parentalLocked = remember(sourceRev) { desktopParentalEnabled(db) }
    // Holds "ts" until the load effect asks the Xtream client for its preferred live extension.
    val liveExt = remember { mutableStateOf("ts") }
    val guideOpen = remember { mutableStateOf(false) }
    val editingList = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val listsRev = remember { mutableStateOf(0) }

    // Restarts when sourceRev changes or ErrorRetry bumps reload, and the previous run is
    // cancelled. Setting loading and clearing the old error first keeps a stale error from showing
    // over the spinner.
    LaunchedEffect(sourceRev, reload.value) {
        loading.value = true
        catalogError.value = ""
        withContext(Dispatchers.IO) {
            // These state writes run on the IO dispatcher, not the main thread.
            noSource.value = db.getActivePlaylistSource() == null
            loadLiveTvCatalog(db, strings, liveCredentials, streams, categories, catalogError)
            // Only runs with at least three credential entries, the same count liveChannelUrl
            // needs. A short list keeps the previous liveExt.
            liveCredentials.value.takeIf { it.size >= 3 }?.let { c ->
                liveExt.value = DesktopXtreamClient(c[0], c[1], c[2]).preferredLiveExtension()
            }
            // Favourites are stored as play URLs, which the favourites filter compares against
            // liveChannelUrl.
            favoriteUrls.value = loadFavoriteLiveUrls(db)
            // A failure while getting the active playlist gives null instead of ending the load. A
            // failing guide load gives an empty map, so the catalog still shows.
            val guideUrl = loadGuideUrl(db, runCatching { db.getOrActivatePlaylist()?.first }.getOrNull())
            // With a blank guide URL, guide keeps whatever value it held before.
            if (guideUrl.isNotBlank()) guide.value = runCatching { epgManager.loadGuide(guideUrl) }.getOrDefault(emptyMap())
        }
        // If a new key cancels this run, this line is skipped and the new run sets loading to true
        // again.
        loading.value = false
    }
    // The lists are the active profile's: read again after an edit and on a profile change.
    LaunchedEffect(sourceRev, activeProfile.value?.id, listsRev.value) {
        // The read runs on IO, and only the result is written back on the effect's context.
        customLists.value = withContext(Dispatchers.IO) { loadCustomLists(db) }
    }
    // Re-runs on a selection change too, so leaving a list filter clears listUrls.
    LaunchedEffect(selected.value, activeProfile.value?.id, listsRev.value) {
        // id is null unless the selection carries the list prefix; LIST_FILTER followed by "7"
        // gives "7".
        val id = selected.value.removePrefix(LIST_FILTER).takeIf { selected.value.startsWith(LIST_FILTER) }
        listUrls.value = if (id == null) emptySet() else withContext(Dispatchers.IO) { loadCustomListUrls(db, id) }
    }

    // With parental control off, no category is restricted and nothing is hidden.
    val restrictedIds = if (parentalLocked) DesktopParentalControl.restrictedCategoryIds(categories.value) else emptySet()
    // Categories compare by normalized id, the same form used for selected and categoryNames.
    val visibleCategories = categories.value.filter { UrlNormalizer.normalizeXtreamId(it["category_id"]) !in restrictedIds }
    // A missing category name maps to an empty string.
    val categoryNames = visibleCategories.associate { UrlNormalizer.normalizeXtreamId(it["category_id"]) to it["category_name"]?.toString().orEmpty() }
    // Locked channels are dropped only while parental control is on.
    val channels = streams.value.filter { !parentalLocked || !desktopParentalItemLocked(it, restrictedIds) }
    val filter = selected.value
    // Favourites and lists match on the URL built now, so a stored Xtream URL matches only if
    // credentials and liveExt still build the same string. A channel with direct_url uses that URL
    // unchanged.
    val shown = when {
        filter.isEmpty() -> channels
        filter == FAVORITES_FILTER -> channels.filter { liveChannelUrl(it, liveCredentials.value, liveExt.value) in favoriteUrls.value }
        filter.startsWith(LIST_FILTER) -> channels.filter { liveChannelUrl(it, liveCredentials.value, liveExt.value) in listUrls.value }
        else -> channels.filter { UrlNormalizer.matchesCategory(it, filter) }
    }

    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(240.dp).fillMaxHeight().background(DesktopUiColors.chrome)) {
            LazyColumn(Modifier.fillMaxSize()) {
                // Toggling the guide leaves selected alone, so the guide shows the channels of the
                // current filter.
                item { FilterEntry(guideOpen.value, strings.tvGuideEpgGrid, Icons.Default.DateRange) { guideOpen.value = !guideOpen.value } }
                item { FilterEntry(filter.isEmpty(), strings.allCategories) { selected.value = "" } }
                item {
                    FilterEntry(filter == FAVORITES_FILTER, strings.favorites.ifBlank { strings.favoritedLabel }, Icons.Default.Star) {
                        selected.value = FAVORITES_FILTER
                    }
                }
                // Each custom list becomes its own item, selected under LIST_FILTER plus the
                // list's id.
                customLists.value.forEach { list ->
                    val id = LIST_FILTER + list["id"]
                    item {
                        Box {
                            FilterEntry(filter == id, list["name"]?.toString().orEmpty(), Icons.Default.List) { selected.value = id }
                            // The edit button sits over the right end of the entry. Setting
                            // editingList opens the editor, which the right pane ranks above the
                            // guide.
                            IconButton({ editingList.value = list }, Modifier.align(Alignment.CenterEnd)) {
                                Icon(Icons.Default.Edit, contentDescription = strings.myLists, tint = DesktopUiColors.textDim, modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                }
                // A map with a blank id and name opens the editor for a new list.
                item { FilterEntry(false, strings.newList, Icons.Default.Add) { editingList.value = mapOf("id" to "", "name" to "") } }
                visibleCategories.forEach { cat ->
                    val id = UrlNormalizer.normalizeXtreamId(cat["category_id"])
                    item { FilterEntry(filter == id, cat["category_name"]?.toString().orEmpty()) { selected.value = id } }
                }
            }
        }
        Box(Modifier.fillMaxSize()) {
            // Order matters: loading hides everything, then a missing source, then a catalog
            // error, and only after that the editor, the guide or the list.
            when {
                loading.value -> LoadingIndicator()
                noSource.value -> DesktopNoSourceState(strings, onAddSource)
                catalogError.value.isNotBlank() -> ErrorRetry(catalogError.value, { reload.value++ })
                // Saving selects the saved list and bumps listsRev, so both the lists and its URLs
                // are read again. Deleting returns to all categories.
                editingList.value != null -> DesktopChannelList(db, accountClient, activeProfile, strings, editingList.value.orEmpty(),
                    channels, categoryNames, liveCredentials.value, liveExt.value,
                    onSaved = { id -> editingList.value = null; selected.value = LIST_FILTER + id; listsRev.value++ },
                    onDeleted = { editingList.value = null; selected.value = ""; listsRev.value++ },
                    onClose = { editingList.value = null })
                // The guide gets shown, the same filtered channels the list would show.
                guideOpen.value -> DesktopEpgScreen(db, epgManager, strings, shown, liveCredentials, guide.value, onPlayStream, onPlayCatchup)
                else -> ChannelList(shown, liveCredentials, liveExt.value, if (filter.startsWith(LIST_FILTER)) strings.customListEmpty else strings.noChannelsFound,
                    strings, guide, shortEpg, shortEpgInflight, epgManager, categoryNames, favoriteUrls, onPlayStream) { ch ->
                    scope.launch { toggleLiveFavorite(ch, db, favoriteUrls) }
                }
            }
        }
    }
}

/**
 * Without an icon there is no leading spacer, so category entries start straight with the label.
 */
@Composable
internal fun FilterEntry(selected: Boolean, label: String, icon: androidx.compose.ui.graphics.vector.ImageVector? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .background(if (selected) DesktopUiColors.card else Color.Transparent),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Spacer(Modifier.width(12.dp))
            Icon(icon, contentDescription = label, tint = if (selected) DesktopUiColors.accent else DesktopUiColors.textDim, modifier = Modifier.size(18.dp))
        }
        CategoryLabel(selected, label)
    }
}

/**
 * Renders the filtered channels and fetches short EPG for the rows on screen. For each row it
 * picks XMLTV data or cached short EPG, and it reports star clicks as a DesktopLiveChannelRef.
 */
@Composable
private fun ChannelList(
    channels: List<Map<String, Any?>>,
    liveCredentials: MutableState<List<String>>,
    liveExt: String,
    emptyText: String,
    strings: AppStrings,
    guide: MutableState<Map<String, List<EpgProgram>>>,
    shortEpg: androidx.compose.runtime.snapshots.SnapshotStateMap<String, ChannelEpgData>,
    shortEpgInflight: ConcurrentHashMap.KeySetView<String, Boolean>,
    epgManager: DesktopEpgManager,
    categoryNames: Map<String, String>,
    favoriteUrls: MutableState<Set<String>>,
    onPlayStream: (String, String, String) -> Unit,
    onToggleFavorite: (DesktopLiveChannelRef) -> Unit,
) {
    // Shared between the short EPG flow and the LazyColumn, so the flow sees the visible rows.
    val listState = rememberLazyListState()
    val creds = liveCredentials.value
    // base is the normalized server URL, or empty without credentials; it prefixes the shortEpg
    // keys.
    val base = creds.getOrNull(0)?.let { UrlNormalizer.normalizeServerUrl(it) }.orEmpty()
    // Visible Xtream channels get their short EPG, unless the XMLTV guide already has them.
    if (creds.size >= 3 && channels.any { it["stream_id"] != null }) {
        // Because this effect sits inside the if, it leaves composition and is cancelled once the
        // condition turns false. Otherwise it restarts when channels or base change.
        LaunchedEffect(channels, base) {
            // Visible item indices map to channels by position, and getOrNull drops any index past
            // the list's end.
            snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { channels.getOrNull(it.index) } }
                .collect(EpgGuideCollector(base, shortEpg,
                    shortEpgInflight, epgManager, guide, creds[1], creds[2]))
        }
    }
    // The empty check comes after the effect setup, and returning here skips the LazyColumn.
    if (channels.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(emptyText, color = DesktopUiColors.textDim) }
        return
    }
    LazyColumn(Modifier.fillMaxSize(), state = listState) {
        itemsIndexed(channels) { _, ch ->
            val url = liveChannelUrl(ch, creds, liveExt)
            val name = ch["name"]?.toString().orEmpty()
            val logo = ch["stream_icon"]?.toString().orEmpty()
            val epgId = ch["epg_channel_id"]?.toString().orEmpty()
            val sid = UrlNormalizer.normalizeXtreamId(ch["stream_id"])
            // The XMLTV guide wins only when it has a current programme. Otherwise the short EPG
            // cache is read under "$base|$sid", so base B and stream id 42 give "B|42".
            val epg = epgManager.channelEpg(guide.value, epgId).takeIf { it.currentProgram != null }
                ?: shortEpg["$base|$sid"]
            val catId = UrlNormalizer.normalizeXtreamId(ch["category_id"])
            // A channel whose category is not among the visible categories gets its raw
            // category_id as the label.
            val ref = DesktopLiveChannelRef(name, url, logo, 0, catId, categoryNames[catId] ?: ch["category_id"]?.toString().orEmpty())
            ChannelRow(name, logo, epg, url in favoriteUrls.value, strings,
                onClick = PlayChannelAction(ch, strings, onPlayStream, liveCredentials),
                onStar = { onToggleFavorite(ref) })
        }
    }
}

/**
 * Shows the current programme with a progress bar and the next one; without a current programme it
 * shows only a placeholder.
 */
@Composable
private fun ChannelRow(
    name: String,
    logo: String,
    epg: ChannelEpgData?,
    favorite: Boolean,
    strings: AppStrings,
    onClick: () -> Unit,
    onStar: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank logo gives a null model, which shows the fallback painter. Each painter is
        // remembered once per row.
        AsyncImage(
            model = logo.takeIf { it.isNotBlank() },
            contentDescription = name,
            placeholder = remember { DesktopArtFallbackPainter(DesktopUiColors.card, DesktopUiColors.outline) },
            error = remember { DesktopArtFallbackPainter(DesktopUiColors.card, DesktopUiColors.outline) },
            fallback = remember { DesktopArtFallbackPainter(DesktopUiColors.card, DesktopUiColors.outline) },
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(name, color = DesktopUiColors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val now = epg?.currentProgram
            // Upcoming programmes are shown only when there is a current one.
            if (now != null) {
                Text("${now.formattedTimeRange}  ${now.title}", color = DesktopUiColors.textDim, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                LinearProgressIndicator(progress = NowProgressPercent(now), color = DesktopUiColors.accent,
                    trackColor = DesktopUiColors.outline, modifier = Modifier.fillMaxWidth(0.6f))
                // Only the first upcoming programme is shown.
                epg.upcomingPrograms.firstOrNull()?.let { next ->
                    Text("${next.formattedTimeRange}  ${next.title}", color = DesktopUiColors.textDim, fontSize = 11.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            } else {
                Text(strings.epgNoProgramData, color = DesktopUiColors.textDim, fontSize = 12.sp)
            }
        }
        IconButton(onClick = onStar) {
            // The filled star marks a channel whose URL is in favoriteUrls.
            Icon(if (favorite) Icons.Default.Star else Icons.Default.StarBorder, contentDescription = strings.favorites,
                tint = if (favorite) Color(0xFFFFC107) else DesktopUiColors.textDim)
        }
    }
}

/** The URL a channel plays under (as playChannelItem builds it), which favourites and custom lists store. */
internal fun liveChannelUrl(channel: Map<String, Any?>, creds: List<String>, ext: String): String =
    channel["direct_url"]?.toString().orEmpty().ifBlank {
        // ifBlank is inline, so this return leaves liveChannelUrl itself and yields an empty URL.
        if (creds.size < 3) return ""
        // channel plus the pair is a new map in which ext replaces any existing "extension" value.
        MediaUtils.buildXtreamLiveUrl(creds[0], creds[1], creds[2], channel + ("extension" to ext))
    }
