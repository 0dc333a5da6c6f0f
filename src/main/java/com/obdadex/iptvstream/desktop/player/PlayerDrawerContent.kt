/*
 * The player drawer's content: a row of tabs (audio and subtitles, settings, and episodes,
 * variants or live channels when the playback has them) above the chosen tab's list. Every value
 * and callback comes from DesktopPlayerDrawer; the track lists are read again from the player
 * through trackSnapshotProvider when there is one.
 */
package com.obdadex.iptvstream.desktop.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdadex.iptvstream.desktop.DesktopEpisodePlayback
import com.obdadex.iptvstream.desktop.DesktopLiveChannelRef
import com.obdadex.iptvstream.desktop.util.AppStrings

/**
 * Builds the player drawer: a horizontally scrolling strip of filter-chip tabs with a close
 * button, above one lazy list whose rows depend on the chosen tab. The tab list is rebuilt from
 * the parameters on every composition. The chosen tab, track snapshot, favourite URLs, category
 * filter and settings picks are remembered without keys, so later changes to the matching
 * parameters do not reach them. Each click updates that local state and calls the matching
 * callback, which leaves applying the choice to the caller. The private LazyListScope helpers add
 * the headings, notes, selectable rows and delay steppers, and tabIcon supplies glyphs for tabs
 * with blank labels.
 */
@Composable
internal fun PlayerDrawerContent(
    initialTab: DesktopPlayerDrawerTab,
    isLeftDrawer: Boolean,
    accent: Color,
    strings: AppStrings,
    isLive: Boolean,
    audioTracks: List<Pair<Int, String>>,
    selectedAudioId: Int,
    onSelectAudio: (Int) -> Unit,
    audioDelayMs: Long,
    onAudioDelayChange: (Long) -> Unit,
    subtitleTracks: List<Pair<Int, String>>,
    selectedSubtitleId: Int,
    onSelectSubtitle: (Int) -> Unit,
    subtitleDelayMs: Long,
    onSubtitleDelayChange: (Long) -> Unit,
    subColor: String,
    subSize: Int,
    subStyle: String,
    subEdge: String,
    onSubAppearanceChange: (String, Int, String, String) -> Unit,
    onSearchOnlineSubs: (() -> Unit)?,
    currentAspectRatio: String,
    onSelectAspectRatio: (String) -> Unit,
    currentSpeed: Float,
    onSelectSpeed: (Float) -> Unit,
    currentBoost: Int,
    onSelectBoost: (Int) -> Unit,
    vsrEnabled: Boolean,
    onToggleVsr: () -> Unit,
    episodes: List<DesktopEpisodePlayback>,
    currentEpisodeIndex: Int,
    onSelectEpisode: (Int) -> Unit,
    onDownloadEpisode: (DesktopEpisodePlayback) -> Unit,
    variants: List<String>,
    currentVariantIndex: Int,
    onSelectVariant: (Int) -> Unit,
    liveChannels: List<DesktopLiveChannelRef>,
    currentLiveChannelUrl: String,
    onSelectLiveChannel: (DesktopLiveChannelRef) -> Unit,
    favoriteChannelUrls: Set<String>,
    onToggleFavorite: (DesktopLiveChannelRef) -> Unit,
    trackSnapshotProvider: (() -> DesktopDrawerTrackSnapshot)?,
    onDismiss: () -> Unit,
    onlineSubsNote: State<String?>? = null,
) {
    // Audio/subtitles and settings are always added, so the list is never empty, which
    // tabs.first() below relies on. Variants need more than one entry, because a single variant
    // has nothing to switch to, and channels appear only for live playback.
    val tabs = buildList {
        add(DesktopPlayerDrawerTab.AUDIO_SUBS to strings.audioAndSubtitles)
        add(DesktopPlayerDrawerTab.SETTINGS to strings.playerSettings)
        if (episodes.isNotEmpty()) add(DesktopPlayerDrawerTab.EPISODES to strings.episodes)
        if (variants.size > 1) add(DesktopPlayerDrawerTab.VARIANTS to strings.playerVariants)
        if (isLive && liveChannels.isNotEmpty()) add(DesktopPlayerDrawerTab.CHANNELS to strings.playerChannels)
    }
    // An initial tab that was not built falls back to the first one. For example, EPISODES with an
    // empty episode list opens on AUDIO_SUBS. This runs only on first composition.
    val tab = remember { mutableStateOf(initialTab.takeIf { t -> tabs.any { it.first == t } } ?: tabs.first().first) }
    // A fresh read from the provider wins, and the passed track lists are used only when there is
    // no provider. Clicks below then edit this copy directly.
    val snapshot = remember {
        mutableStateOf(trackSnapshotProvider?.invoke()
            ?: DesktopDrawerTrackSnapshot(audioTracks, selectedAudioId, subtitleTracks, selectedSubtitleId))
    }
    // Local copy of the favourites, handed to each channel row together with the toggle callback.
    val favUrls = remember { mutableStateOf(favoriteChannelUrls) }
    // Null means no category filter, so every channel is listed.
    val channelFilter = remember { mutableStateOf<String?>(null) }
    // The choices made here are marked at once; the player applies them through the callbacks.
    val aspectNow = remember { mutableStateOf(currentAspectRatio) }
    val speedNow = remember { mutableStateOf(currentSpeed) }
    val boostNow = remember { mutableStateOf(currentBoost) }
    val vsrNow = remember { mutableStateOf(vsrEnabled) }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp)).padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight keeps the close button in place, while the chips scroll sideways when
            // they overflow.
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                tabs.forEach { (t, label) ->
                    // A tab whose label is an empty text shows its icon, named by that label.
                    FilterChip(selected = tab.value == t, onClick = { tab.value = t }, label = {
                        tabIcon(t)?.takeIf { label.isBlank() }?.let { Icon(it, contentDescription = label, modifier = Modifier.size(18.dp)) }
                            ?: Text(label, fontSize = 12.sp)
                    })
                }
            }
            // Closing only calls onDismiss; no local state is reset here.
            IconButton(onClick = onDismiss) { Icon(Icons.Rounded.Close, contentDescription = strings.close, tint = Color.LightGray) }
        }
        // The online-subtitle answer comes last in its tab: the list scrolls to it so it reads whole.
        val listState = rememberLazyListState()
        // Reading the state's value during composition means a new note recomposes the drawer and
        // restarts the effect below.
        val subsNote = onlineSubsNote?.value
        // Keyed on the note text, this scrolls to the last item once for each new text, using the
        // item count from the most recent layout.
        LaunchedEffect(subsNote) { if (subsNote != null) listState.animateScrollToItem(listState.layoutInfo.totalItemsCount - 1) }
        // The weight gives the list all the height left under the tab strip.
        LazyColumn(Modifier.fillMaxWidth().weight(1f), state = listState) {
            when (tab.value) {
                DesktopPlayerDrawerTab.AUDIO_SUBS -> {
                    // The click lambdas below copy from this captured snapshot, not from a later
                    // value.
                    val s = snapshot.value
                    header(strings.audioTrackHeader)
                    // With no tracks, only the note shows, because choices adds no rows for an
                    // empty list.
                    if (s.audioTracks.isEmpty()) note(strings.noAudioTracks)
                    // The highlight comes from matching track ids, and an id that is not in the
                    // list gives -1, so no row is highlighted. A click sends the track id, not the
                    // row index. With tracks (3, English) and (5, French) and id 5 selected, row 1
                    // is lit; clicking row 0 sends 3.
                    choices(s.audioTracks.map { it.second }, s.audioTracks.indexOfFirst { it.first == s.selectedAudioId }, accent) { i ->
                        onSelectAudio(s.audioTracks[i].first)
                        // Updating the local snapshot moves the highlight at once, without waiting
                        // for the player to report the new track.
                        snapshot.value = s.copy(selectedAudioId = s.audioTracks[i].first)
                    }
                    stepper(strings.audioSyncLabel, audioDelayMs, onAudioDelayChange)
                    header(strings.subtitleTrackHeader)
                    if (s.subtitleTracks.isEmpty()) note(strings.noEmbeddedSubs)
                    choices(s.subtitleTracks.map { it.second }, s.subtitleTracks.indexOfFirst { it.first == s.selectedSubtitleId }, accent) { i ->
                        onSelectSubtitle(s.subtitleTracks[i].first)
                        snapshot.value = s.copy(selectedSubtitleId = s.subtitleTracks[i].first)
                    }
                    stepper(strings.subtitleSyncLabel, subtitleDelayMs, onSubtitleDelayChange)
                    header(strings.subtitleAppearanceLabel)
                    val colors = listOf("#ffffff", "#ffff00", "#00ffff")
                    // The colour is lowercased before matching, so "#FFFF00" highlights row 1; any
                    // other colour highlights none. The other three appearance values pass through
                    // unchanged. Nothing is held locally, so the highlight moves only when the
                    // caller sends a new subColor.
                    choices(colors, colors.indexOf(subColor.lowercase()), accent) { onSubAppearanceChange(colors[it], subSize, subStyle, subEdge) }
                    val sizes = listOf(16, 20, 24, 30)
                    // Sizes match exactly, so a size of 18 highlights no row.
                    choices(sizes.map { "$it" }, sizes.indexOf(subSize), accent) { onSubAppearanceChange(subColor, sizes[it], subStyle, subEdge) }
                    // The search button exists only when a search callback is given.
                    onSearchOnlineSubs?.let { search ->
                        item { OutlinedButton(onClick = search, modifier = Modifier.padding(8.dp)) { Text(strings.searchSubsOnline) } }
                    }
                    // Added after the button as the final item, which is the item the scroll
                    // effect above targets.
                    subsNote?.let { note(it) }
                }
                DesktopPlayerDrawerTab.SETTINGS -> {
                    val ratios = listOf("auto", "16:9", "4:3", "fill")
                    header(strings.aspectRatioHeader)
                    // Only "auto" and "fill" get translated labels, and "16:9" and "4:3" show as
                    // they are. The callback always receives the raw key from ratios.
                    choices(ratios.map { if (it == "auto") strings.autoLabel else if (it == "fill") strings.aspectFillLabel else it },
                        ratios.indexOf(aspectNow.value), accent) { aspectNow.value = ratios[it]; onSelectAspectRatio(ratios[it]) }
                    val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
                    // The speed heading's label is an empty text: its icon stands in, named by it.
                    item {
                        // Icon is White so it matches the header() headings around it.
                        Icon(Icons.Rounded.Speed, contentDescription = strings.playbackSpeed, tint = Color.White,
                            modifier = Modifier.padding(start = 8.dp, top = 12.dp, bottom = 4.dp).size(18.dp))
                    }
                    // Labels use Float's text form, so they read 0.5x, 1.0x, 2.0x and so on.
                    // Matching uses exact float equality, so a speed such as 1.1 highlights
                    // nothing.
                    choices(speeds.map { "${it}x" }, speeds.indexOf(speedNow.value), accent) { speedNow.value = speeds[it]; onSelectSpeed(speeds[it]) }
                    val boosts = listOf(100, 150, 200)
                    header(strings.playerBoost)
                    // Shown as 100%, 150% and 200%; the callback receives the bare percentage.
                    choices(boosts.map { "$it%" }, boosts.indexOf(boostNow.value), accent) { boostNow.value = boosts[it]; onSelectBoost(boosts[it]) }
                    header("VSR")
                    // A single row that is lit (index 0) when on and unlit (-1) when off. Each
                    // click flips the local flag and calls onToggleVsr, which takes no value.
                    choices(listOf("VSR"), if (vsrNow.value) 0 else -1, accent) { vsrNow.value = !vsrNow.value; onToggleVsr() }
                }
                // The whole row selects the episode by its list index. The value that
                // EpisodeRowLambda returns is invoked inside the row, and it receives the download
                // callback.
                DesktopPlayerDrawerTab.EPISODES -> itemsIndexed(episodes) { i, ep ->
                    Row(Modifier.fillMaxWidth().clickable { onSelectEpisode(i) }) {
                        EpisodeRowLambda(i == currentEpisodeIndex, accent, onDownloadEpisode, ep, strings)()
                    }
                }
                // Row indices go straight to onSelectVariant. The highlight comes from the
                // caller's currentVariantIndex and is not kept locally.
                DesktopPlayerDrawerTab.VARIANTS -> choices(variants, currentVariantIndex, accent, onSelectVariant)
                DesktopPlayerDrawerTab.CHANNELS -> {
                    // Blank category ids are dropped, and distinct works on the whole (id, name)
                    // pair. For example, [("1", "News"), ("1", "News"), ("", "")] gives one chip,
                    // but the same id with two different names gives two.
                    val cats = liveChannels.map { it.categoryId to it.categoryName }.filter { it.first.isNotBlank() }.distinct()
                    // The chip strip is the first list item, so it scrolls away with the channels.
                    item {
                        Row(Modifier.horizontalScroll(rememberScrollState()).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            cats.forEach { (id, name) ->
                                FilterChip(selected = channelFilter.value == id, onClick = CategoryFilterToggle(id, channelFilter),
                                    label = { Text(name.ifBlank { id }, fontSize = 12.sp) })
                            }
                        }
                    }
                    // Channels with a blank category appear only while no filter is set.
                    val shown = liveChannels.filter { channelFilter.value == null || it.categoryId == channelFilter.value }
                    itemsIndexed(shown) { _, ch ->
                        Row(Modifier.fillMaxWidth().clickable(onClick = SelectChannelAction(onSelectLiveChannel, ch))) {
                            // A row is marked current by URL equality and favourite by membership
                            // in the local favUrls set, which is passed along with the toggle
                            // callback.
                            ChannelListRow(ch, ch.url == currentLiveChannelUrl, accent, ch.url in favUrls.value, onToggleFavorite, favUrls, strings)
                                .invoke(currentComposer, 0)
                        }
                    }
                }
            }
        }
    }
}

/** The icon of a tab whose label may be an empty text. */
private fun tabIcon(tab: DesktopPlayerDrawerTab): ImageVector? = when (tab) {
    // Only these three tabs have glyphs; variants and channels return null, so their label text is
    // always shown, even when blank.
    DesktopPlayerDrawerTab.AUDIO_SUBS -> Icons.Rounded.Subtitles
    DesktopPlayerDrawerTab.SETTINGS -> Icons.Rounded.Settings
    DesktopPlayerDrawerTab.EPISODES -> Icons.Rounded.VideoLibrary
    else -> null
}

/**
 * The top padding separates each section from the rows above it.
 */
private fun LazyListScope.header(text: String) = item {
    Text(text, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp, top = 12.dp, bottom = 4.dp))
}

/**
 * Light grey and smaller than header() text, used for empty-list messages and the online-subtitle
 * answer.
 */
private fun LazyListScope.note(text: String) = item {
    Text(text, color = Color.LightGray, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 8.dp))
}

/** One selectable row per label; the selected one is drawn in the accent colour. */
private fun LazyListScope.choices(labels: List<String>, selected: Int, accent: Color, onSelect: (Int) -> Unit) =
    itemsIndexed(labels) { i, label ->
        Text(
            label,
            color = if (i == selected) accent else Color.White,
            fontWeight = if (i == selected) FontWeight.Bold else FontWeight.Normal,
            fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().clickable { onSelect(i) }.padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }

/** A delay in milliseconds with − and + steps of 100 ms. */
private fun LazyListScope.stepper(label: String, valueMs: Long, onChange: (Long) -> Unit) = item {
    // Keyed on valueMs, so a new value from the caller resets it. Between updates, clicks build on
    // the last value shown. From 0, two "+" clicks give 100 and then 200, and each one is
    // reported. There is no lower bound, so "−" from 0 gives -100.
    val value = remember(valueMs) { mutableStateOf(valueMs) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.LightGray, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // The step is applied first, so onChange receives the new value, not the old one.
        OutlinedButton(onClick = { value.value -= 100; onChange(value.value) }) { Text("−") }
        Text("${value.value} ms", color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 8.dp))
        OutlinedButton(onClick = { value.value += 100; onChange(value.value) }) { Text("+") }
    }
}
