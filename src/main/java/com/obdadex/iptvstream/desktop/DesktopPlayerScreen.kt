/*
 * The PLAYER screen: a vlcj EmbeddedMediaPlayerComponent in the Compose layout with the bars and
 * centre-control overlay windows kept over it. It restores the volume, the resume position and the
 * tracks of the stream, drives the overlays from the live player state, opens the drawer and the
 * popout, and on leaving records history and releases the player through PlaybackDisposable and
 * the overlay teardown.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.account.DesktopRemoteBridge
import com.obdadex.iptvstream.desktop.components.ErrorRetry
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.player.DesktopDrawerTrackSnapshot
import com.obdadex.iptvstream.desktop.player.DesktopPlayerDrawer
import com.obdadex.iptvstream.desktop.player.DesktopPlayerDrawerTab
import com.obdadex.iptvstream.desktop.player.DesktopPresence
import com.obdadex.iptvstream.desktop.util.AppStrings
import java.awt.Component
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

/**
 * The order the bar's aspect button steps through: the next entry after the current one, wrapping
 * around. For example, "fill" is at index 3, (3 + 1) % 4 = 0, so the next is "auto". A value not
 * in the list gives indexOf -1, so the next is index 0, "auto".
 */
private val ASPECTS = listOf("auto", "16:9", "4:3", "fill")
/**
 * The order the bar's speed button steps through, wrapping around: 1 → 1.25 → 1.5 → 2 → 0.5 → 0.75
 * → 1. A speed not in the list gives indexOf -1, so the next step lands on 1f.
 */
private val SPEEDS = listOf(1f, 1.25f, 1.5f, 2f, 0.5f, 0.75f)
/** The audio boosts the drawer offers and the bar's bolt steps through, in percent. */
private val BOOSTS = listOf(100, 150, 200)
/** The drawer tab each colour key of the remote control opens. */
private val REMOTE_COLOR_TABS = mapOf(
    "red" to DesktopPlayerDrawerTab.CHANNELS, "green" to DesktopPlayerDrawerTab.AUDIO_SUBS,
    "yellow" to DesktopPlayerDrawerTab.EPISODES, "blue" to DesktopPlayerDrawerTab.SETTINGS,
)

/**
 * Chooses between nothing, an error and a playing session. An empty stream URL draws nothing.
 * Otherwise one media player component is created per URL, and a failure to create it shows
 * ErrorRetry, whose action is onBack. A working component is handed to PlayerSession inside
 * key(url).
 */
@Composable
internal fun DesktopPlayerScreen(
    db: DesktopDatabase,
    strings: AppStrings,
    player: DesktopPlayerState,
    window: ComposeWindow,
    windowState: WindowState,
    accountClient: DesktopAccountClient,
    profileName: String,
    onBack: () -> Unit,
) {
    // An empty URL returns from the composable before any player is created.
    val url = player.streamUrl.value.ifEmpty { return }
    // createDesktopMediaPlayer returns a Result that is remembered per URL, so recompositions with
    // the same stream reuse the one component.
    val created = remember(url) { createDesktopMediaPlayer(hardwareAcceleration = true) }
    val component = created.getOrNull()
    if (component == null) {
        // The failure's message goes on a second line, and the line is empty when the exception
        // carries no message.
        ErrorRetry("${strings.playerInitFailed}\n${created.exceptionOrNull()?.message.orEmpty()}", onBack)
        return
    }
    // Keying by url ties every remembered value and effect in PlayerSession to the stream. Writing
    // a new streamUrl (next episode, channel switch, variant) disposes the old session's effects
    // and starts a fresh session with fresh state.
    androidx.compose.runtime.key(url) { PlayerSession(db, strings, player, url, component, window, windowState, accountClient, profileName, onBack) }
}

@Composable
private fun PlayerSession(
    db: DesktopDatabase,
    strings: AppStrings,
    player: DesktopPlayerState,
    url: String,
    component: EmbeddedMediaPlayerComponent,
    window: ComposeWindow,
    windowState: WindowState,
    accountClient: DesktopAccountClient,
    profileName: String,
    onBack: () -> Unit,
) {
    // title, logo and isLive are read from the player state on each composition. Lambdas built
    // once inside remember or DisposableEffect keep the values of the session's first composition.
    val title = player.title.value
    val logo = player.logo.value
    val isLive = player.isLive.value
    val scope = rememberCoroutineScope()
    val mp = component.mediaPlayer()
    // These six states are handed to MediaStateListener, which writes them from the player's
    // events. The overlays, the resume step and PlaybackDisposable read them.
    val playing = remember { mutableStateOf(false) }
    val buffering = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val hasStarted = remember { mutableStateOf(false) }
    val positionMs = remember { mutableStateOf(0L) }
    val durationMs = remember { mutableStateOf(0L) }
    // Starts at 100 and stays there until the saved volume loads in the first LaunchedEffect.
    val volume = remember { mutableStateOf(100) }
    val muted = remember { mutableStateOf(false) }
    val aspect = remember { mutableStateOf("auto") }
    val speed = remember { mutableStateOf(1f) }
    val favorite = remember { mutableStateOf(false) }
    // An episode is starred as its series (series://<id>), as the series details star it.
    val seriesFav = player.series.value?.let(::seriesFavorite)
    // A series favourite stars the series' url, title and logo. Otherwise the stream's own url,
    // title and logo are starred.
    val (favUrl, favTitle, favLogo) = seriesFav ?: Triple(url, title, logo)
    // The series check comes first, so an episode is starred as "series" even when isLive is set.
    val favType = if (seriesFav != null) "series" else if (isLive) "live" else "video"
    // Starts from the window's actual placement, so the first toggle always flips the real state.
    val fullscreen = remember { mutableStateOf(windowState.placement == WindowPlacement.Fullscreen) }
    // The time of the last pointer or key activity. syncNow shows the controls for 3 s after it.
    val lastActivity = remember { mutableStateOf(System.currentTimeMillis()) }
    // Holds the online-subtitles dialog, so that a new search disposes the previous dialog before
    // opening its own.
    val trackDialog = remember { mutableStateOf<JDialog?>(null) }
    val activeDrawer = remember { mutableStateOf<DesktopPlayerDrawer?>(null) }
    // The answer of the drawer's online-subtitle search, shown whole in the drawer under its button.
    val subsNote = remember { mutableStateOf<String?>(null) }
    // A series' queue, when one plays; another episode replaces the stream and so the session.
    val episodes = if (player.series.value != null) player.episodeQueue.value else emptyList()
    val episodeIndex = player.episodeIndex.intValue
    // lastIndex of an empty queue is -1, so with no series hasNext is false. With three episodes,
    // index 1 gives 1 < 2 (true) and index 2 gives 2 < 2 (false).
    val hasNext = episodeIndex < episodes.lastIndex
    // An index outside the queue does nothing through getOrNull, so "previous" at 0 and "next" at
    // the end are no-ops. The start position is reset to 0 so the new episode does not take the
    // old resume point. The new streamUrl replaces the session through key(url).
    val playEpisode: (Int) -> Unit = { i ->
        episodes.getOrNull(i)?.let { ep ->
            player.episodeIndex.intValue = i
            player.season.value = ep.season
            player.title.value = ep.title
            player.logo.value = ep.logo
            player.startPositionMs.value = 0L
            player.streamUrl.value = ep.url
        }
    }
    // Remembered once, so it holds the queue of the session's first composition, as id and url
    // rows handed to PlaybackDisposable.
    val queueRows = remember { mutableStateOf(episodes.map { mapOf<String, Any?>("id" to it.id, "url" to it.url) }) }
    // Built once per session. Because each episode is a new URL and so a new session, the captured
    // hasNext and episodeIndex match the episode playing. At the end of media, the next episode is
    // started on the Swing event thread through invokeLater.
    val listener = remember {
        MediaStateListener(playing, buffering, failed, hasStarted, positionMs, durationMs) {
            if (hasNext) javax.swing.SwingUtilities.invokeLater { playEpisode(episodeIndex + 1) }
        }
    }
    val liveChannels = remember { mutableStateOf(emptyList<DesktopLiveChannelRef>()) }
    val favoriteUrls = remember { mutableStateOf(emptySet<String>()) }
    val titleLogoUrl = remember { mutableStateOf<String?>(null) }
    val titleBackdropUrl = remember { mutableStateOf<String?>(null) }
    // The video surface. Whether it is showing gates the start of playback, and its screen
    // rectangle places the overlays.
    val surface: Component = component.videoSurfaceComponent()
    // Does not reset startPositionMs. Only the stream, the name and the logo change, and the new
    // URL replaces the session.
    val switchChannel: (DesktopLiveChannelRef) -> Unit = { ch ->
        player.streamUrl.value = ch.url
        player.title.value = ch.name
        player.logo.value = ch.logo
    }

    // Used for the first start and by Retry. It clears the failure and marks buffering before
    // asking libVLC to play the URL with 1000 ms of network and live caching.
    fun startPlayback() {
        failed.value = false
        buffering.value = true
        mp.media().play(url, ":network-caching=1000", ":live-caching=1000")
    }
    // Built once per session. The surface size is passed as a lambda so that "fill" reads the size
    // at the moment it is chosen, and the track persistence is bound to this URL.
    val actions = remember {
        PlayerActions(mp, strings, playing, volume, muted, aspect, speed, positionMs, durationMs, isLive, db,
            { surface.size }, PersistTrackSelectionAction(component, scope, db, url))
    }
    // Held in rememberUpdatedState so that overlays and dispatchers built once in DisposableEffect
    // always call the latest lambda through value.
    val toggleFullscreen = rememberUpdatedState {
        fullscreen.value = !fullscreen.value
        windowState.placement = if (fullscreen.value) WindowPlacement.Fullscreen else WindowPlacement.Floating
    }
    // Leaves fullscreen before calling onBack, so the previous screen appears in a floating
    // window.
    val goBack = rememberUpdatedState {
        if (fullscreen.value) toggleFullscreen.value()
        onBack()
    }
    // The pointer coordinates and the flag are ignored; only the time of the activity is recorded.
    val registerActivity: (Int, Int, Boolean) -> Unit = { _, _, _ -> lastActivity.value = System.currentTimeMillis() }
    // Online subtitles are a premium feature: a free account sees the refusal in the HUD.
    val searchOnlineSubs: () -> Unit = {
        scope.launch {
            // Fresh states for each search. showDesktopTrackDialogSubs is given the loader, and
            // subs is read once the call returns.
            val busy = mutableStateOf(false)
            val subs = mutableStateOf(emptyList<com.obdadex.iptvstream.desktop.account.DesktopAccountClient.OnlineSub>())
            showDesktopTrackDialogSubs(busy, { loadSubtitleOptions(isLive, title, emptyList(), 0, null) }, subs)
            // Decides the note for an empty answer: a premium account sees that nothing was found,
            // and any other account sees the premium refusal.
            val premium = com.obdadex.iptvstream.desktop.account.DesktopAccountBridge.client?.isPremium() == true
            if (subs.value.isEmpty()) {
                subsNote.value = if (premium) strings.subsOnlineEmpty else strings.premiumSubs
            } else {
                // Disposes the previous results dialog before the new one takes its place.
                trackDialog.value?.dispose()
                trackDialog.value = desktopOnlineSubsDialog(window, strings, subs.value) { sub ->
                    scope.launch { downloadSubtitle(sub.id)?.let { mp.subpictures().setSubTitleFile(it) } }
                }
            }
        }
    }
    // Only one drawer is open at a time: the open one is closed and the previous search note
    // cleared. The track lists come from a snapshot taken now, and the same snapshot function is
    // passed on so the drawer can read the tracks again. libVLC's delays are in microseconds and
    // the drawer's in milliseconds, so 250 ms is sent as 250_000.
    val openDrawer: (DesktopPlayerDrawerTab) -> Unit = { tab ->
        activeDrawer.value?.close()
        subsNote.value = null
        val snapshot = { actions.trackSnapshot() }
        val s = snapshot()
        activeDrawer.value = DesktopPlayerDrawer(
            owner = window, strings = strings, isLive = isLive,
            audioTracks = s.audioTracks, selectedAudioId = s.selectedAudioId, onSelectAudio = { actions.selectAudio(it) },
            subtitleTracks = s.subtitleTracks, selectedSubtitleId = s.selectedSubtitleId,
            onSelectSubtitle = { actions.selectSubtitle(it) },
            audioDelayMs = mp.audio().delay() / 1000, onAudioDelayChange = { mp.audio().setDelay(it * 1000) },
            subtitleDelayMs = mp.subpictures().delay() / 1000, onSubtitleDelayChange = { mp.subpictures().setDelay(it * 1000) },
            currentAspectRatio = aspect.value, onSelectAspectRatio = { actions.setAspect(it) },
            currentSpeed = speed.value, onSelectSpeed = { actions.setSpeed(it) },
            currentBoost = actions.boost.value, onSelectBoost = { actions.setBoost(it) },
            vsrEnabled = actions.vsr.value, onToggleVsr = { actions.toggleVsr() },
            onSearchOnlineSubs = if (isLive) null else searchOnlineSubs,
            liveChannels = liveChannels.value, currentLiveChannelUrl = url,
            onSelectLiveChannel = switchChannel,
            episodes = episodes, currentEpisodeIndex = episodeIndex, onSelectEpisode = playEpisode,
            onDownloadEpisode = { ep -> startDesktopDownload(db, ep.url, "${player.series.value?.get("name") ?: ""} ${ep.title}".trim()) },
            variants = player.variants.value.map { it.first }, currentVariantIndex = player.variantIndex.intValue,
            onSelectVariant = { idx ->
                player.variants.value.getOrNull(idx)?.let { resolveVodUrl(db, it.second) }?.let {
                    // The index changes only when resolveVodUrl returns a URL. The URL write then
                    // replaces the session.
                    player.variantIndex.intValue = idx
                    player.streamUrl.value = it
                }
            },
            favoriteChannelUrls = favoriteUrls.value,
            onToggleFavorite = { ch -> scope.launch { toggleLiveFavorite(ch, db, favoriteUrls) } },
            trackSnapshotProvider = snapshot,
            onlineSubsNote = subsNote,
        ).also { it.show(tab) }
    }
    val popout = { DesktopPopoutPlayer.open(url, title) }

    // Volume, favourite, then playback once the video surface shows; the resume point and the
    // stream's tracks follow the start.
    val started = remember { Ref.BooleanRef() }
    // The started flag makes playback begin once per session, even when the surface is hidden and
    // shown again.
    fun startWhenShowing() {
        if (surface.isShowing && !started.element) {
            started.element = true
            startPlayback()
        }
    }
    val hierarchyListener = remember {
        // SHOWING_CHANGED is one bit of changeFlags, so only hierarchy events that flip the
        // surface's showing state try to start playback.
        HierarchyListener { e -> if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) startWhenShowing() }
    }
    // Runs in this order: saved settings and the history entry load off the UI thread; the event
    // and hierarchy listeners are added; start is tried at once in case the surface already shows;
    // then the rest waits for the first start.
    LaunchedEffect(Unit) {
        val entry = withContext(Dispatchers.IO) {
            val (savedVolume, savedMute) = loadPlayerVolume(db)
            savedVolume?.let { volume.value = it }
            savedMute?.let { muted.value = it }
            favorite.value = desktopIsFavorite(db, favUrl)
            // A stored boost is used only if it is one of BOOSTS. A stored "175", or a read that
            // fails, leaves 100.
            runCatching { db.getSetting("audioBoost")?.toIntOrNull() }.getOrNull()?.takeIf { it in BOOSTS }?.let { actions.boost.value = it }
            actions.vsr.value = runCatching { db.getSetting("desktopVsr") == "true" }.getOrDefault(false)
            loadPlayerHistoryEntry(db, url)
        }
        mp.events().addMediaPlayerEventListener(listener)
        surface.addHierarchyListener(hierarchyListener)
        startWhenShowing()
        // Suspends until the player reports a start. If the session closes first, the effect is
        // cancelled and none of the steps below run.
        snapshotFlow { hasStarted.value }.first { it }
        // The presence service hears of the play once it has started, and of its end when the session closes.
        val kind = if (isLive || player.catchup.value) "live" else if (player.series.value != null) "episode" else "movie"
        launch { DesktopPresence.beat(accountClient, true, title, kind, profileName) }
        actions.applyVolume()
        mp.audio().isMute = muted.value
        // An explicit start position wins over history. For example, startPositionMs 0 with a
        // history position of 90_000 resumes at 90 s.
        val resume = player.startPositionMs.value.takeIf { it > 0 } ?: (entry?.get("positionMs") as? Long) ?: 0L
        // Live streams never seek. A resume point of 5 s or less, such as 3_000, starts from the
        // beginning.
        if (!isLive && resume > 5_000L) mp.controls().setTime(resume)
        // The saved track ids are read as text and used only when they parse as integers. A
        // missing or non-numeric id leaves libVLC's own choice.
        entry?.get("audioTrack")?.toString()?.toIntOrNull()?.let { mp.audio().setTrack(it) }
        entry?.get("subtitleTrack")?.toString()?.toIntOrNull()?.let { mp.subpictures().setTrack(it) }
    }

    // The drawer's channels, or the title art, load beside playback so they never delay its start.
    LaunchedEffect(Unit) {
        // Live sessions load the channel list (filtered by the parental setting) and the favourite
        // URLs for the drawer. Other sessions resolve the title's logo and backdrop for the bars.
        withContext(Dispatchers.IO) {
            if (isLive) {
                liveChannels.value = loadVisibleLiveChannels(db, desktopParentalEnabled(db))
                favoriteUrls.value = loadFavoriteLiveUrls(db)
            } else {
                resolveTitleArt(null, db, title, titleLogoUrl, titleBackdropUrl)
            }
        }
    }

    // The overlays over the video, kept on its screen rectangle.
    val barsRef = remember { Ref.ObjectRef<PlayerBarsOverlay?>() }
    val centerRef = remember { Ref.ObjectRef<PlayerCenterControlsOverlay?>() }
    val skipRef = remember { Ref.ObjectRef<SkipIntroOverlay?>() }
    val nextRef = remember { Ref.ObjectRef<SkipIntroOverlay?>() }
    val follow = remember { Ref.ObjectRef<ComponentAdapter?>() }
    val followTargets = remember { Ref.ObjectRef<List<Component>>().apply { element = emptyList() } }
    val overlayRefs = remember { PlayerOverlayRefs() }
    // Builds the overlays once per session. The bars ask for their state through a lambda that
    // reads the current values of the session states on each call.
    DisposableEffect(Unit) {
        val bars = PlayerBarsOverlay(
            owner = window,
            state = {
                PlayerBarsOverlay.BarState(
                    title = title, status = if (buffering.value) strings.playerConnecting else "", failed = failed.value,
                    buffering = buffering.value && !failed.value, logoUrl = titleLogoUrl.value ?: logo,
                    backdropUrl = titleBackdropUrl.value.orEmpty(), playing = playing.value, live = isLive, catchup = player.catchup.value,
                    positionMs = positionMs.value, durationMs = durationMs.value, volume = volume.value, muted = muted.value,
                    favorite = favorite.value, hasPrev = episodeIndex > 0, hasNext = hasNext, hasEpisodes = episodes.isNotEmpty(),
                    fullscreen = fullscreen.value, aspectRatio = aspect.value, speed = speed.value,
                    boost = actions.boost.value, vsrOn = actions.vsr.value,
                )
            },
            onBack = { goBack.value() },
            onTogglePlay = { actions.togglePlay() },
            onSeekBack = { actions.seekBy(-10_000) },
            onSeekForward = { actions.seekBy(10_000) },
            onPrevEpisode = { playEpisode(episodeIndex - 1) },
            onNextEpisode = { playEpisode(episodeIndex + 1) },
            onSeek = { actions.seekTo(it) },
            onVolume = { actions.setVolume(it) },
            onToggleMute = { actions.toggleMute() },
            episodes = {
                episodes.map { PlayerBarsOverlay.EpisodeCard("S${it.season.padStart(2, '0')} · E${it.episodeNumber}", it.title, it.logo) } to episodeIndex
            },
            onSelectEpisode = playEpisode,
            onAudio = { openDrawer(DesktopPlayerDrawerTab.AUDIO_SUBS) },
            onSubtitles = { openDrawer(DesktopPlayerDrawerTab.AUDIO_SUBS) },
            onFavorite = {
                toggleFavoriteEverywhere(db, favUrl, favType, favTitle, favLogo).onSuccess { favorite.value = it }
            },
            onFullscreen = { toggleFullscreen.value() },
            onRetry = { startPlayback() },
            onActivity = registerActivity,
            onVideoDoubleClick = { toggleFullscreen.value() },
            onBoost = { actions.setBoost(BOOSTS[(BOOSTS.indexOf(actions.boost.value) + 1) % BOOSTS.size]) },
            onVsr = { actions.toggleVsr() },
            onPopout = popout,
            onCycleAspectRatio = { actions.setAspect(ASPECTS[(ASPECTS.indexOf(aspect.value) + 1) % ASPECTS.size]) },
            onCycleSpeed = { actions.setSpeed(SPEEDS[(SPEEDS.indexOf(speed.value) + 1) % SPEEDS.size]) },
            onOpenDrawer = openDrawer,
            onOpenChannels = { openDrawer(DesktopPlayerDrawerTab.CHANNELS) },
        )
        // The centre controls seek 10 s back, toggle play and seek 10 s forward, and report
        // activity like the bars do.
        val center = PlayerCenterControlsOverlay(window, { actions.seekBy(-10_000) }, { actions.togglePlay() },
            { actions.seekBy(10_000) }, registerActivity)
        // The episodes pill's label is an empty text; the episode word of the same meaning stands in.
        bars.labels = bars.labels.copy(episodes = strings.episodes.ifBlank { strings.episodeWord })
        // These references go to OverlayDisposable for teardown, and actions.hud routes every
        // action's feedback pill to the bars.
        barsRef.element = bars
        centerRef.element = center
        overlayRefs.bars = bars
        actions.hud = bars
        // Places the overlays on the surface's screen rectangle, or hides them (null) when the
        // surface or the window is not showing. For a surface at (100, 50) of 1280×720, the centre
        // box is 360×140 at (560, 340). Controls show for 3 s after activity, or always while
        // paused. The next-episode prompt shows with under 30 s left: duration 2_700_000 and
        // position 2_680_000 leave 20_000.
        val syncNow: () -> Unit = {
            val showing = surface.isShowing && window.isShowing
            val rect = if (showing) Rectangle(surface.locationOnScreen, surface.size) else null
            bars.syncTo(rect)
            // The centre controls get only the middle of the video, so the bars stay clickable
            // where windows take every click over their whole area.
            center.syncTo(rect?.let { Rectangle(it.x + it.width / 2 - 180, it.y + it.height / 2 - 70, 360, 140) })
            val active = System.currentTimeMillis() - lastActivity.value < 3_000 || !playing.value
            bars.controlsShown = active
            center.playing = playing.value
            if (rect != null && !bars.isVisible) bars.isVisible = true
            if (rect != null && active != center.isVisible) center.isVisible = active
            activeDrawer.value?.syncToOwner()
            // Near the end of an episode that has a next one, the next-episode prompt shows.
            if (rect != null && hasNext && durationMs.value > 0 && durationMs.value - positionMs.value < 30_000) {
                // The prompt is created the first time it is needed and reused afterwards.
                val next = nextRef.element ?: SkipIntroOverlay(window, strings.playerNextEpisode) { playEpisode(episodeIndex + 1) }
                nextRef.element = next.also { it.showAt(rect) }
            } else nextRef.element?.isVisible = false
            Unit
        }
        // Resyncs right away when the window or the surface moves or resizes, between the timer's
        // ticks.
        val adapter = OverlayResyncAdapter(syncNow)
        follow.element = adapter
        followTargets.element = listOf(window, surface)
        followTargets.element.forEach { it.addComponentListener(adapter) }
        // A Swing Timer fires on the event thread every 100 ms, so the overlays also follow state
        // changes that move nothing, such as pause and play.
        val overlayTimer = Timer(100) { syncNow() }.apply { start() }
        // Receives every overlay, the timer, the listener and its targets, and the drawer, so that
        // leaving the session releases them.
        OverlayDisposable(overlayTimer, overlayRefs, barsRef, centerRef, skipRef, nextRef, follow, activeDrawer, followTargets)
    }

    // The surface reports pointer activity and toggles fullscreen on a double click.
    DisposableEffect(Unit) {
        // Pointer motion counts as activity, and the click adapter also receives toggleFullscreen
        // for double clicks.
        val motion = PlayerMotionAdapter(registerActivity)
        val click = PlayerClickAdapter(registerActivity, toggleFullscreen)
        surface.addMouseMotionListener(motion)
        surface.addMouseListener(click)
        SurfaceListenersDisposable(surface, motion, click)
    }

    // Space plays and pauses, arrows seek and change the volume, Escape goes back; F11 toggles
    // fullscreen.
    DisposableEffect(Unit) {
        // A KeyEventDispatcher sees key events for every window, so only key presses while this
        // window has focus are handled. Returning true consumes the key, and false passes it on.
        val keys = KeyEventDispatcher { e ->
            if (e.id != KeyEvent.KEY_PRESSED || !window.isFocused) return@KeyEventDispatcher false
            when (e.keyCode) {
                KeyEvent.VK_SPACE -> actions.togglePlay()
                KeyEvent.VK_LEFT -> actions.seekBy(-10_000)
                KeyEvent.VK_RIGHT -> actions.seekBy(10_000)
                // Steps of 5; setVolume clamps the result to 0..100.
                KeyEvent.VK_UP -> actions.setVolume(volume.value + 5)
                KeyEvent.VK_DOWN -> actions.setVolume(volume.value - 5)
                KeyEvent.VK_M -> actions.toggleMute()
                KeyEvent.VK_ESCAPE -> goBack.value()
                else -> return@KeyEventDispatcher false
            }
            // Any key handled here counts as activity, so the controls reappear.
            registerActivity(0, 0, true)
            true
        }
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keys)
        KeyDispatcherDisposable(keys)
    }
    DisposableEffect(Unit) {
        // Unlike the other keys, F11 is not limited to a focused window; any key press of F11
        // toggles fullscreen and is consumed.
        val f11 = KeyEventDispatcher { e ->
            if (e.id == KeyEvent.KEY_PRESSED && e.keyCode == KeyEvent.VK_F11) {
                toggleFullscreen.value()
                true
            } else false
        }
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(f11)
        F11DispatcherDisposable(f11)
    }
    // Receives the subtitle dialog and drawer holders, so they are released with the session.
    DisposableEffect(Unit) { DrawerResetDisposable(trackDialog, activeDrawer) }
    // The remote control reaches this player through the bridge while it is open: play and pause,
    // seek, volume, mute, the next or previous channel (live) or episode, and close; digits pick a
    // live channel by its number and colour keys open the drawer's tabs.
    val remoteStep: (Int) -> Unit = { step ->
        if (isLive) liveChannels.value.let { list -> list.getOrNull(list.indexOfFirst { it.url == url } + step)?.let(switchChannel) }
        else playEpisode(episodeIndex + step)
    }
    // While this session lives, the remote bridge's callbacks point at this player's actions, and
    // RemoteBridgeDisposable receives them on leaving.
    DisposableEffect(Unit) {
        DesktopRemoteBridge.playerOpen = { true }
        DesktopRemoteBridge.playPause = { actions.togglePlay() }
        DesktopRemoteBridge.seekMs = { actions.seekBy(it) }
        DesktopRemoteBridge.volumeDelta = { actions.setVolume(volume.value + it) }
        DesktopRemoteBridge.mute = { actions.toggleMute() }
        // For live streams, remoteStep moves from the current channel's position in the list. If
        // the current URL is not listed, indexOfFirst gives -1, so "next" picks the first channel
        // and "previous" (-2) picks none.
        DesktopRemoteBridge.next = { remoteStep(1) }
        DesktopRemoteBridge.prev = { remoteStep(-1) }
        DesktopRemoteBridge.closePlayer = { goBack.value() }
        RemoteBridgeDisposable()
    }
    // The digits typed on the remote, kept until a channel is chosen.
    val typedNumber = remember { mutableStateOf("") }
    // Each new digit restarts this effect and so restarts the wait. A channel is picked 1.5 s
    // after the last digit.
    LaunchedEffect(typedNumber.value) {
        // An empty or non-numeric value stops here. This includes the run that follows the reset
        // to "".
        val number = typedNumber.value.toIntOrNull() ?: return@LaunchedEffect
        delay(1_500)
        typedNumber.value = ""
        liveChannels.value.firstOrNull { it.num == number }?.let(switchChannel)
    }
    DisposableEffect(Unit) {
        // Only live streams take digits, and only the last four are kept: typing 1, 2, 3, 4, 5
        // leaves "2345".
        DesktopRemoteBridge.digit = { if (isLive) typedNumber.value = (typedNumber.value + it).takeLast(4) }
        // Lower-cased, so "RED" and "red" open the same tab, and an unknown colour opens nothing.
        DesktopRemoteBridge.colorKey = { REMOTE_COLOR_TABS[it.lowercase()]?.let(openDrawer) }
        RemoteKeysDisposable()
    }
    // Launched in GlobalScope because the composition's scope is already cancelled when onDispose
    // runs. Without that, the end-of-play beat would not go out.
    DisposableEffect(Unit) { onDispose { GlobalScope.launch { DesktopPresence.beat(accountClient, false) } } }
    // Receives the player, its listeners, the position states and the history data, so leaving the
    // session can record history and release the component.
    DisposableEffect(Unit) {
        PlaybackDisposable(Ref.BooleanRef(), surface, hierarchyListener, component, listener, isLive, { false }, this,
            positionMs, durationMs, hasStarted, db, title, logo, url, queueRows, player.series)
    }

    // Hosts the libVLC component in the Compose layout, over the whole area.
    SwingPanel(factory = { component }, modifier = Modifier.fillMaxSize())
}

/** The player's controls, shared by the bars, the centre controls, the keys and the drawer. */
internal class PlayerActions(
    private val mp: uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer,
    private val strings: AppStrings,
    private val playing: androidx.compose.runtime.MutableState<Boolean>,
    private val volume: androidx.compose.runtime.MutableState<Int>,
    private val muted: androidx.compose.runtime.MutableState<Boolean>,
    private val aspect: androidx.compose.runtime.MutableState<String>,
    private val speed: androidx.compose.runtime.MutableState<Float>,
    private val positionMs: androidx.compose.runtime.MutableState<Long>,
    private val durationMs: androidx.compose.runtime.MutableState<Long>,
    private val isLive: Boolean,
    private val db: DesktopDatabase,
    private val surfaceSize: () -> java.awt.Dimension,
    private val persistTracks: () -> Unit,
) {
    /** The bars, which show the short feedback pill. */
    var hud: PlayerBarsOverlay? = null
    /** The audio boost in percent: libVLC's volume reaches 200, so 150 and 200 raise the sound. */
    val boost = androidx.compose.runtime.mutableStateOf(100)
    /**
     * The upscaling (RTX VSR) choice. It is kept and shown only: no upscaling filter is applied,
     * as libVLC on Linux has none, so the picture stays as it is.
     */
    val vsr = androidx.compose.runtime.mutableStateOf(false)

    /** Sets the player's volume to the chosen one raised by the boost. */
    fun applyVolume() {
        // The boost scales the chosen volume with integer arithmetic, capped at libVLC's 200. For
        // example, 80 × 150 / 100 gives 120, and 100 × 200 / 100 gives 200.
        mp.audio().setVolume((volume.value * boost.value / 100).coerceIn(0, 200))
    }

    /**
     * The boost is applied at once, saved under "audioBoost" (which the session start reads back),
     * and confirmed in the HUD.
     */
    fun setBoost(value: Int) {
        boost.value = value
        applyVolume()
        persistSettingQuietly(db, "audioBoost", value.toString())
        hud?.triggerHud("⚡", "${strings.playerBoost} $value%")
    }

    /**
     * Only flips and saves the choice under "desktopVsr"; nothing about the picture changes.
     */
    fun toggleVsr() {
        vsr.value = !vsr.value
        persistSettingQuietly(db, "desktopVsr", vsr.value.toString())
    }

    /**
     * playing is still the value before the player reports the change, so the pill shows the
     * action just taken: pausing while playing shows the pause sign.
     */
    fun togglePlay() {
        if (playing.value) mp.controls().pause() else mp.controls().play()
        hud?.triggerHud(if (playing.value) "⏸" else "▶", if (playing.value) strings.playerPaused else strings.hudPlaying)
    }

    /**
     * Does nothing for live streams, or before a duration is known. The target is clamped to the
     * stream: 5_000 with -10_000 gives 0. positionMs is set at once, so quick repeated seeks build
     * on the last target.
     */
    fun seekBy(deltaMs: Long) {
        if (isLive || durationMs.value <= 0) return
        val target = (positionMs.value + deltaMs).coerceIn(0, durationMs.value)
        mp.controls().setTime(target)
        positionMs.value = target
        hud?.triggerHud(if (deltaMs < 0) "⏪" else "⏩", com.obdadex.iptvstream.desktop.util.MediaUtils.formatPlaybackTime(target))
    }

    /**
     * Maps a fraction of the bar to a time, for example 0.25 of 3_600_000 gives 900_000. Like
     * seekBy, it does nothing for live streams or an unknown duration.
     */
    fun seekTo(fraction: Float) {
        if (isLive || durationMs.value <= 0) return
        val target = (durationMs.value * fraction).toLong()
        mp.controls().setTime(target)
        positionMs.value = target
    }

    /**
     * Clamps to 0..100 before the boost is applied. Raising the volume above 0 while muted also
     * unmutes, while setting 0 keeps the mute.
     */
    fun setVolume(value: Int) {
        volume.value = value.coerceIn(0, 100)
        applyVolume()
        if (muted.value && volume.value > 0) toggleMute()
        persistSettingQuietly(db, "desktopVolume", volume.value.toString())
        hud?.triggerHud("🔊", strings.hudVolumeFmt.format(volume.value), progress = volume.value / 100f)
    }

    /**
     * The mute state is mirrored to libVLC and saved under "desktopMuted" each time.
     */
    fun toggleMute() {
        muted.value = !muted.value
        mp.audio().isMute = muted.value
        persistSettingQuietly(db, "desktopMuted", muted.value.toString())
        hud?.triggerHud(if (muted.value) "🔇" else "🔊", if (muted.value) strings.hudMuted else strings.hudVolumeFmt.format(volume.value))
    }

    /**
     * "auto" clears the forced ratio and sets scale 0, which lets libVLC fit the picture. "fill"
     * uses the surface's size at this moment, for example "1920:800", and a zero height counts as
     * 1. Other values are passed to libVLC as ratios.
     */
    fun setAspect(value: String) {
        aspect.value = value
        when (value) {
            "auto" -> { mp.video().setAspectRatio(null); mp.video().setScale(0f) }
            // Fill stretches the picture to the surface's own shape.
            "fill" -> surfaceSize().let { mp.video().setAspectRatio("${it.width}:${it.height.coerceAtLeast(1)}") }
            else -> mp.video().setAspectRatio(value)
        }
        hud?.triggerHud("▭", strings.hudAspectFmt.format(value))
    }

    /**
     * The rate goes straight to libVLC, and the HUD formats the value through hudSpeedFmt.
     */
    fun setSpeed(value: Float) {
        speed.value = value
        mp.controls().setRate(value)
        hud?.triggerHud("⏱", strings.hudSpeedFmt.format(value))
    }

    /**
     * Reads libVLC's current audio and subtitle tracks as id and description pairs, together with
     * the selected ids.
     */
    fun trackSnapshot() = DesktopDrawerTrackSnapshot(
        audioTracks = mp.audio().trackDescriptions().map { it.id() to it.description() },
        selectedAudioId = mp.audio().track(),
        subtitleTracks = mp.subpictures().trackDescriptions().map { it.id() to it.description() },
        selectedSubtitleId = mp.subpictures().track(),
    )

    /**
     * The choice is applied, then saved through the session's track persistence, then confirmed.
     */
    fun selectAudio(id: Int) {
        mp.audio().setTrack(id)
        persistTracks()
        hud?.triggerHud("🎧", strings.hudAudioTrack)
    }

    /**
     * A negative id is shown as subtitles off, while the same id still goes to libVLC and is
     * saved.
     */
    fun selectSubtitle(id: Int) {
        mp.subpictures().setTrack(id)
        persistTracks()
        hud?.triggerHud("💬", if (id < 0) strings.hudSubtitleOff else strings.hudSubtitleSelected)
    }
}

/** A list of the online subtitles found; choosing one loads it into the player. */
internal fun desktopOnlineSubsDialog(
    owner: java.awt.Window,
    strings: AppStrings,
    subs: List<com.obdadex.iptvstream.desktop.account.DesktopAccountClient.OnlineSub>,
    onChoose: (com.obdadex.iptvstream.desktop.account.DesktopAccountClient.OnlineSub) -> Unit,
): javax.swing.JDialog = javax.swing.JDialog(owner, strings.searchSubsOnline).apply {
    // Each row reads the language and the name, in the same order as subs, so a row index selects
    // the matching subtitle.
    val list = javax.swing.JList(subs.map { "${it.lang}  ${it.name}" }.toTypedArray())
    // Selections that are still adjusting are skipped, so each pick calls onChoose once before the
    // dialog closes.
    list.addListSelectionListener { e ->
        if (!e.valueIsAdjusting && list.selectedIndex >= 0) {
            onChoose(subs[list.selectedIndex])
            dispose()
        }
    }
    contentPane = javax.swing.JScrollPane(list)
    setSize(420, 360)
    setLocationRelativeTo(owner)
    // Shown as soon as it is built, and returned so the caller can dispose of it when a new search
    // replaces it.
    isVisible = true
}
