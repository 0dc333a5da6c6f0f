/*
 * The TV guide that Live TV opens over its own (parental-filtered) channels: one row per channel
 * with the programmes of one day on a shared timeline, previous / next day and today, a channel
 * search and a programme search whose results jump into the guide. A chosen programme shows its
 * time range, title, description and progress; on a channel with an archive a past programme can
 * be watched and the current one restarted (catch-up), and a coming one can get a reminder.
 * Programmes come from the source's XMLTV guide, else from the Xtream short EPG of the row.
 */
package com.obdadex.iptvstream.desktop.epg

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdadex.iptvstream.desktop.DesktopUiColors
import com.obdadex.iptvstream.desktop.NowProgressPercent
import com.obdadex.iptvstream.desktop.PlayChannelAction
import com.obdadex.iptvstream.desktop.addProgramReminder
import com.obdadex.iptvstream.desktop.catchup.DesktopCatchup
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.requestChannelEpgData
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Width of one minute on the timeline, of the channel column, and the height of a row. */
private val MINUTE = 4.dp
private val CHANNEL_COLUMN = 180.dp
private val ROW_HEIGHT = 56.dp

/** The reminder lead times offered, in minutes. */
private val REMIND_MINUTES = listOf(5, 10, 15, 30)

/**
 * The guide over [channels] (Live TV's filtered channel maps). [onPlayStream] plays a channel
 * live; [onPlayCatchup] plays a catch-up URL as a seekable, not-live stream.
 */
@Composable
internal fun DesktopEpgScreen(
    db: DesktopDatabase,
    epgManager: DesktopEpgManager,
    strings: AppStrings,
    channels: List<Map<String, Any?>>,
    liveCredentials: MutableState<List<String>>,
    guide: Map<String, List<EpgProgram>>,
    onPlayStream: (String, String, String) -> Unit,
    onPlayCatchup: (String, String, String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val dayOffset = remember { mutableStateOf(0L) }
    val channelQuery = remember { mutableStateOf("") }
    val programQuery = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<Pair<Map<String, Any?>, EpgProgram>?>(null) }
    val shortEpg = remember { mutableStateMapOf<String, ChannelEpgData>() }
    val reminderKeys = remember { mutableStateOf(emptySet<String>()) }
    val jump = remember { mutableStateOf<Pair<Int, Long>?>(null) }
    val listState = rememberLazyListState()
    val hState = rememberScrollState()
    val density = LocalDensity.current
    val zone = ZoneId.systemDefault()
    val day = LocalDate.now(zone).plusDays(dayOffset.value)
    val dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli()
    val dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    val creds = liveCredentials.value
    val base = creds.getOrNull(0)?.let { UrlNormalizer.normalizeServerUrl(it) }.orEmpty()
    val shown = channels.filter { it["name"]?.toString().orEmpty().contains(channelQuery.value.trim(), ignoreCase = true) }

    LaunchedEffect(Unit) { reminderKeys.value = withContext(Dispatchers.IO) { DesktopCatchup.upcomingReminderKeys(db) } }
    // Today opens half an hour before now; another day at its start; a jump at its programme.
    val scrollToTime: suspend (Long) -> Unit = { ms ->
        hState.scrollTo(with(density) { (MINUTE * ((ms - dayStart).coerceAtLeast(0) / 60_000f)).roundToPx() })
    }
    LaunchedEffect(dayStart, jump.value) {
        scrollToTime(jump.value?.second ?: if (dayOffset.value == 0L) System.currentTimeMillis() - 30 * 60_000L else dayStart)
        jump.value?.let { listState.scrollToItem(it.first) }
    }
    val remindersChanged: () -> Unit = {
        scope.launch { reminderKeys.value = withContext(Dispatchers.IO) { DesktopCatchup.upcomingReminderKeys(db) } }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton({ jump.value = null; dayOffset.value-- }) { Text(strings.epgPreviousDay) }
            TextButton({
                jump.value = null
                if (dayOffset.value == 0L) scope.launch { scrollToTime(System.currentTimeMillis() - 30 * 60_000L) } else dayOffset.value = 0L
            }) { Text(strings.epgToday) }
            TextButton({ jump.value = null; dayOffset.value++ }) { Text(strings.epgNextDay) }
            Text(SimpleDateFormat("EEE dd.MM.yyyy", Locale.getDefault()).format(dayStart), color = DesktopUiColors.text)
            Text(strings.epgChannelCountFmt.format(shown.size), color = DesktopUiColors.textDim, fontSize = 12.sp)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(channelQuery.value, { channelQuery.value = it }, singleLine = true, leadingIcon = channelSearchIcon,
                placeholder = { Text(strings.channelSearchPlaceholder) }, modifier = Modifier.weight(1f))
            OutlinedTextField(programQuery.value, { programQuery.value = it }, singleLine = true, leadingIcon = programSearchIcon,
                placeholder = { Text(strings.epgProgramSearchPlaceholder) }, modifier = Modifier.weight(1f))
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                // No XMLTV guide, and no Xtream channel that has a short EPG.
                guide.isEmpty() && (creds.size < 3 || channels.none { UrlNormalizer.normalizeXtreamId(it["stream_id"]).isNotBlank() }) ->
                    Text(strings.epgEmptyGuide, color = DesktopUiColors.textDim, modifier = Modifier.align(Alignment.Center))
                programQuery.value.isNotBlank() -> ProgramResults(channels, guide, shortEpg, programQuery.value, strings) { ch, p ->
                    val start = Instant.ofEpochMilli(p.startEpochMs).atZone(zone).toLocalDate()
                    channelQuery.value = ""
                    programQuery.value = ""
                    dayOffset.value = ChronoUnit.DAYS.between(LocalDate.now(zone), start)
                    selected.value = ch to p
                    jump.value = channels.indexOf(ch).coerceAtLeast(0) to p.startEpochMs
                }
                else -> GuideGrid(shown, guide, shortEpg, dayStart, dayEnd, listState, hState, selected, reminderKeys.value, strings,
                    onPlay = { ch -> PlayChannelAction(ch, strings, onPlayStream, liveCredentials)() },
                    loadShort = { sid -> if (creds.size >= 3) shortEpg[sid] = requestChannelEpgData(epgManager, base, sid, liveCredentials) })
            }
        }
        selected.value?.let { (ch, p) ->
            ProgramDetails(ch, p, strings, reminderKeys.value, onClose = { selected.value = null },
                onCatchup = { DesktopCatchup.buildCatchupUrl(ch, creds, p)?.let { onPlayCatchup(it, p.title, ch["stream_icon"]?.toString().orEmpty()) } },
                onRemind = { minutes -> scope.launch { withContext(Dispatchers.IO) { addProgramReminder(ch, p, db, minutes) }; remindersChanged() } },
                onCancelReminder = {
                    scope.launch { withContext(Dispatchers.IO) { DesktopCatchup.removeReminder(db, DesktopCatchup.reminderKey(ch, p)) }; remindersChanged() }
                })
        }
    }
}

/**
 * A channel's programmes that overlap the day from [dayStart] to [dayEnd]: from the XMLTV guide by
 * its epg id, else from its short EPG (the current programme and the coming ones).
 */
internal fun epgDayPrograms(
    guide: Map<String, List<EpgProgram>>,
    channel: Map<String, Any?>,
    short: ChannelEpgData?,
    dayStart: Long,
    dayEnd: Long,
): List<EpgProgram> {
    val epgId = channel["epg_channel_id"]?.toString().orEmpty().trim()
    val all = epgId.takeIf { it.isNotBlank() }?.let { guide[it] ?: guide[it.lowercase()] }
        ?: short?.let { listOfNotNull(it.currentProgram) + it.upcomingPrograms }.orEmpty()
    return all.filter { it.endEpochMs > dayStart && it.startEpochMs < dayEnd }
}

/**
 * The day's timeline: a ruler of hours, then one row per channel sharing the horizontal scroll
 * [hState]; the mouse wheel moves the rows through [awaitEpgWheelScroll]. A click on a channel
 * plays it live ([onPlay]); a shown row that the XMLTV guide lacks gets its short EPG ([loadShort]).
 */
@Composable
private fun GuideGrid(
    channels: List<Map<String, Any?>>,
    guide: Map<String, List<EpgProgram>>,
    shortEpg: SnapshotStateMap<String, ChannelEpgData>,
    dayStart: Long,
    dayEnd: Long,
    listState: LazyListState,
    hState: ScrollState,
    selected: MutableState<Pair<Map<String, Any?>, EpgProgram>?>,
    reminderKeys: Set<String>,
    strings: AppStrings,
    onPlay: (Map<String, Any?>) -> Unit,
    loadShort: suspend (String) -> Unit,
) {
    val dayWidth = MINUTE * ((dayEnd - dayStart) / 60_000f)
    val now = System.currentTimeMillis()
    val scrollbar = LocalScrollbarStyle.current.copy(unhoverColor = DesktopUiColors.outline, hoverColor = DesktopUiColors.textDim)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().height(24.dp)) {
            Text(strings.channelsHeader, color = DesktopUiColors.textDim, fontSize = 12.sp, modifier = Modifier.width(CHANNEL_COLUMN))
            Box(Modifier.weight(1f).horizontalScroll(hState)) {
                Box(Modifier.width(dayWidth).fillMaxHeight()) {
                    for (hour in 0 until ((dayEnd - dayStart) / 3_600_000L).toInt()) {
                        Text("%02d:00".format(hour), color = DesktopUiColors.textDim, fontSize = 12.sp,
                            modifier = Modifier.offset(x = MINUTE * (hour * 60f)).padding(start = 4.dp))
                    }
                }
            }
        }
        // The wheel helper hands over deltas the way a drag moves the content (wheel down moves it up).
        val wheelState = rememberScrollableState { delta -> -listState.dispatchRawDelta(-delta) }
        Box(Modifier.weight(1f).fillMaxWidth().pointerInput(listState) {
            awaitPointerEventScope { awaitEpgWheelScroll(0f, { size.height }, wheelState) }
        }) {
            LazyColumn(Modifier.fillMaxSize(), state = listState, userScrollEnabled = false) {
                items(channels) { ch ->
                    val sid = UrlNormalizer.normalizeXtreamId(ch["stream_id"])
                    if (sid.isNotBlank() && sid !in shortEpg && epgDayPrograms(guide, ch, null, 0, Long.MAX_VALUE).isEmpty()) {
                        LaunchedEffect(sid) { loadShort(sid) }
                    }
                    val programs = epgDayPrograms(guide, ch, shortEpg[sid], dayStart, dayEnd)
                    Row(Modifier.fillMaxWidth().height(ROW_HEIGHT)) {
                        Column(Modifier.width(CHANNEL_COLUMN).fillMaxHeight().background(DesktopUiColors.chrome)
                            .clickable { onPlay(ch) }.padding(horizontal = 8.dp), verticalArrangement = Arrangement.Center) {
                            Text(ch["name"]?.toString().orEmpty(), color = DesktopUiColors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            if (programs.isEmpty()) Text(strings.epgNoProgramData, color = DesktopUiColors.textDim, fontSize = 11.sp)
                        }
                        Box(Modifier.weight(1f).horizontalScroll(hState)) {
                            Box(Modifier.width(dayWidth).fillMaxHeight()) {
                                programs.forEach { p ->
                                    val from = maxOf(p.startEpochMs, dayStart)
                                    val to = minOf(p.endEpochMs, dayEnd)
                                    val on = selected.value?.let { it.first == ch && it.second == p } == true
                                    ProgramCell(p, ch, now, on, DesktopCatchup.reminderKey(ch, p) in reminderKeys, strings,
                                        Modifier.offset(x = MINUTE * ((from - dayStart) / 60_000f)).width(MINUTE * ((to - from) / 60_000f))) {
                                        selected.value = ch to p
                                    }
                                }
                                if (now in dayStart until dayEnd) {
                                    Box(Modifier.offset(x = MINUTE * ((now - dayStart) / 60_000f)).width(2.dp).fillMaxHeight()
                                        .background(DesktopUiColors.accent))
                                }
                            }
                        }
                    }
                }
            }
            VerticalScrollbar(rememberScrollbarAdapter(listState), Modifier.align(Alignment.CenterEnd).fillMaxHeight(), style = scrollbar)
        }
        HorizontalScrollbar(rememberScrollbarAdapter(hState), Modifier.fillMaxWidth().padding(start = CHANNEL_COLUMN), style = scrollbar)
    }
}

/** One programme on the timeline: past, current and coming ones in their own colours. */
@Composable
private fun ProgramCell(
    p: EpgProgram,
    channel: Map<String, Any?>,
    now: Long,
    selected: Boolean,
    reminder: Boolean,
    strings: AppStrings,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val fill = when {
        p.endEpochMs <= now -> DesktopUiColors.card.copy(alpha = 0.45f)
        p.startEpochMs <= now -> DesktopUiColors.accent.copy(alpha = 0.35f)
        else -> DesktopUiColors.card
    }
    Box(modifier.fillMaxHeight().padding(1.dp).background(fill)
        .border(1.dp, if (selected) DesktopUiColors.text else Color.Transparent).clickable(onClick = onClick).padding(4.dp)) {
        Column {
            Text(p.title, color = DesktopUiColors.text, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(p.formattedTimeRange, color = DesktopUiColors.textDim, fontSize = 10.sp, maxLines = 1)
        }
        Row(Modifier.align(Alignment.BottomEnd)) {
            if (p.endEpochMs <= now && DesktopCatchup.isCatchupChannel(channel) && DesktopCatchup.archiveCovers(channel, p.startEpochMs, now)) {
                Icon(Icons.Default.History, contentDescription = strings.catchupBadge, tint = DesktopUiColors.textDim, modifier = Modifier.size(12.dp))
            }
            if (reminder) Icon(Icons.Default.NotificationsActive, contentDescription = strings.remindLabel, tint = DesktopUiColors.accent, modifier = Modifier.size(12.dp))
        }
    }
}

/** Programmes of all channels whose title holds [query], by start; a click shows one in the guide. */
@Composable
private fun ProgramResults(
    channels: List<Map<String, Any?>>,
    guide: Map<String, List<EpgProgram>>,
    shortEpg: SnapshotStateMap<String, ChannelEpgData>,
    query: String,
    strings: AppStrings,
    onShow: (Map<String, Any?>, EpgProgram) -> Unit,
) {
    val now = System.currentTimeMillis()
    val results = channels.flatMap { ch ->
        val short = shortEpg[UrlNormalizer.normalizeXtreamId(ch["stream_id"])]
        epgDayPrograms(guide, ch, short, 0, Long.MAX_VALUE).filter { it.title.contains(query.trim(), ignoreCase = true) }.map { ch to it }
    }.sortedBy { it.second.startEpochMs }.take(200)
    if (results.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.SearchOff, contentDescription = strings.epgNoProgramResults, tint = DesktopUiColors.textDim)
        }
        return
    }
    val dayFmt = SimpleDateFormat("EEE dd.MM", Locale.getDefault())
    LazyColumn(Modifier.fillMaxSize()) {
        items(results) { (ch, p) ->
            Row(Modifier.fillMaxWidth().clickable { onShow(ch, p) }.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("${dayFmt.format(p.startEpochMs)}  ${p.formattedTimeRange}", color = DesktopUiColors.textDim, fontSize = 12.sp,
                    modifier = Modifier.width(150.dp))
                Column(Modifier.weight(1f)) {
                    Text(p.title, color = DesktopUiColors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(ch["name"]?.toString().orEmpty(), color = DesktopUiColors.textDim, fontSize = 12.sp, maxLines = 1)
                }
                if (p.endEpochMs <= now) Icon(Icons.Default.History, contentDescription = strings.epgPastBadge, tint = DesktopUiColors.textDim)
                Icon(Icons.Default.ArrowForward, contentDescription = strings.showInGuide, tint = DesktopUiColors.accent)
            }
        }
    }
}

/**
 * The chosen programme: time range, title, description, category and progress, with catch-up
 * (Watch for a past programme, Restart for the current one) on an archived channel, and the
 * reminder of a coming programme (set with a lead time, or cancelled).
 */
@Composable
private fun ProgramDetails(
    channel: Map<String, Any?>,
    p: EpgProgram,
    strings: AppStrings,
    reminderKeys: Set<String>,
    onClose: () -> Unit,
    onCatchup: () -> Unit,
    onRemind: (Int) -> Unit,
    onCancelReminder: () -> Unit,
) {
    val now = System.currentTimeMillis()
    val archived = DesktopCatchup.isCatchupChannel(channel) && DesktopCatchup.isReplayable(p, now) &&
        DesktopCatchup.archiveCovers(channel, p.startEpochMs, now)
    val pickMinutes = remember(p) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().background(DesktopUiColors.card).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${SimpleDateFormat("EEE dd.MM", Locale.getDefault()).format(p.startEpochMs)}  ${p.formattedTimeRange}  ·  " +
                    channel["name"]?.toString().orEmpty(), color = DesktopUiColors.textDim, fontSize = 12.sp)
                Text(p.title, color = DesktopUiColors.text, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }
            if (archived && p.endEpochMs <= now) {
                IconButton(onCatchup) { Icon(Icons.Default.PlayArrow, contentDescription = strings.catchupWatch, tint = DesktopUiColors.accent) }
            }
            if (archived && p.isCurrent) {
                IconButton(onCatchup) { Icon(Icons.Default.Replay, contentDescription = strings.catchupRestart, tint = DesktopUiColors.accent) }
            }
            if (p.startEpochMs > now) {
                if (DesktopCatchup.reminderKey(channel, p) in reminderKeys) {
                    IconButton(onCancelReminder) { Icon(Icons.Default.NotificationsOff, contentDescription = strings.remindCancel, tint = DesktopUiColors.accent) }
                } else Box {
                    IconButton({ pickMinutes.value = true }) { Icon(Icons.Default.Notifications, contentDescription = strings.remindLabel, tint = DesktopUiColors.text) }
                    DropdownMenu(pickMinutes.value, { pickMinutes.value = false }) {
                        REMIND_MINUTES.forEach { m ->
                            DropdownMenuItem(text = { Text(strings.remindBeforeFmt.format(m).ifBlank { "$m ${strings.minutesAbbr}" }) },
                                leadingIcon = { Icon(Icons.Default.Timer, contentDescription = strings.remindPickMinutes) },
                                onClick = { pickMinutes.value = false; onRemind(m) })
                        }
                    }
                }
            }
            IconButton(onClose) { Icon(Icons.Default.Close, contentDescription = strings.close, tint = DesktopUiColors.textDim) }
        }
        if (p.category.isNotBlank()) Text(p.category, color = DesktopUiColors.textDim, fontSize = 12.sp)
        if (p.description.isNotBlank()) Text(p.description, color = DesktopUiColors.text, fontSize = 13.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        if (p.isCurrent) {
            LinearProgressIndicator(progress = NowProgressPercent(p), color = DesktopUiColors.accent,
                trackColor = DesktopUiColors.outline, modifier = Modifier.fillMaxWidth(0.5f))
        }
    }
}
