/*
 * Starts the desktop program: one main window with a sidebar of the screens a user navigates to
 * and a content area that shows the current screen.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.obdadex.iptvstream.desktop.account.DesktopAccountBridge
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.account.DesktopAiClient
import com.obdadex.iptvstream.desktop.catchup.DesktopCatchup
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.profiles.DesktopPins
import com.obdadex.iptvstream.desktop.profiles.DesktopProfileManager
import com.obdadex.iptvstream.desktop.profiles.DesktopProfilesScreen
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.epg.DesktopEpgManager
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.MemoryManager
import com.obdadex.iptvstream.desktop.util.desktopAppStrings

fun main() {
    // The one database of the program; the Xtream client keeps its catalogue copies in it.
    val db = DesktopDatabase()
    DesktopXtreamClient.diskCache = DatabaseCatalogCache(db)
    // The account client restores a saved session and is handed to the bridge the screens use.
    val accountClient = DesktopAccountClient(db).also { it.restore() }
    DesktopAccountBridge.client = accountClient
    // The saved theme and scale apply before the first frame; the heap is watched in the background.
    applyDesktopAppearance(db)
    MemoryManager.startMemoryMonitoring()
    desktopApplication(DesktopServices(db, accountClient, DesktopProfileManager(db, accountClient), DesktopEpgManager()))
}

/** The program's services, created once in main() and handed to the screens. */
internal class DesktopServices(
    val db: DesktopDatabase,
    val accountClient: DesktopAccountClient,
    val profileManager: DesktopProfileManager,
    val epgManager: DesktopEpgManager,
) {
    /** The assistant's one client, over the account's token, and the conversation with it. */
    val aiClient = DesktopAiClient(accountClient)
    val aiChat = DesktopAssistantChat()
}

/** What the PLAYER screen plays: set by a play job, which then switches to PLAYER. */
internal class DesktopPlayerState {
    val streamUrl = mutableStateOf("")
    val title = mutableStateOf("")
    val logo = mutableStateOf("")
    val isLive = mutableStateOf(false)
    val returnScreen = mutableStateOf(DesktopScreen.HOME)
    val series = mutableStateOf<Map<String, Any?>?>(null)
    /** Where playback starts; 0 lets the player resume from the stream's history. */
    val startPositionMs = mutableStateOf(0L)
    /** The other copies of a movie (label and item), and which one plays. */
    val variants = mutableStateOf(emptyList<Pair<String, Map<String, Any?>>>())
    val variantIndex = mutableIntStateOf(-1)
    /** A series' episodes in play order, the one that plays, and its season. */
    val episodeQueue = mutableStateOf(emptyList<DesktopEpisodePlayback>())
    val episodeIndex = mutableIntStateOf(0)
    val season = mutableStateOf<String?>(null)
    /** A catch-up programme: played seekable, not live, with the bar's catch-up badge. */
    val catchup = mutableStateOf(false)

    /**
     * Opens the player on a stream that carries no variants, and on no series unless one is
     * given (its queue is set by the caller); Back returns to [returnTo].
     */
    fun play(url: String, title: String, logo: String, live: Boolean, returnTo: DesktopScreen,
             currentScreen: MutableState<DesktopScreen>, series: Map<String, Any?>? = null, catchup: Boolean = false) {
        this.title.value = title
        this.logo.value = logo
        isLive.value = live
        this.catchup.value = catchup
        variants.value = emptyList()
        this.series.value = series
        startPositionMs.value = 0L
        streamUrl.value = url
        returnScreen.value = returnTo
        currentScreen.value = DesktopScreen.PLAYER
    }
}

/**
 * App-level state that the ways into the player read, made once by the program and handed to the
 * screens: the active source's catalogue (HOME's rows; SEARCH, person browse and the assistant read
 * it too), the parental PIN, the play the parental guard holds until the PIN is given, and the
 * movie or series whose details MOVIES or SERIES open next.
 */
internal class DesktopAppState(val db: DesktopDatabase, val scope: CoroutineScope) {
    /** The active source's (movies, series) from loadDesktopHomeContent, reloaded on a source change. */
    val homeCatalog = mutableStateOf(emptyList<Map<String, Any?>>() to emptyList<Map<String, Any?>>())
    val homeCatalogLoading = mutableStateOf(true)
    /** Why the last catalogue load failed; null when it did not. */
    val homeCatalogError = mutableStateOf<String?>(null)
    /** Bumped to load the catalogue again (HOME's retry). */
    val homeCatalogRev = mutableIntStateOf(0)
    /** The stored parental PIN (setting "parentalPin"): a v2 verifier or a legacy four-digit PIN. */
    val parentalPin = mutableStateOf<String?>(null)
    /** A play the parental guard holds until the PIN prompt is answered with the right PIN. */
    val pendingParentalPlay = mutableStateOf<(() -> Unit)?>(null)
    /** Counts wrong PIN answers, here and in SETTINGS; five in a row block the prompt for 30 s. */
    val pinThrottle = desktopParentalPinThrottle
    /** The movie whose details MOVIES opens next, and the series whose details SERIES opens next. */
    val pendingMovie = mutableStateOf<Map<String, Any?>?>(null)
    val pendingSeries = mutableStateOf<Map<String, Any?>?>(null)
    /** The person whose titles SEARCH shows (name, director-only); null shows the search itself. */
    val personBrowse = mutableStateOf<Pair<String, Boolean>?>(null)

    /** Loads the catalogue of the active source, named [playlistName]; a failure leaves it empty. */
    suspend fun loadHomeCatalog(playlistName: String) {
        homeCatalogLoading.value = true
        homeCatalogError.value = null
        val result = withContext(Dispatchers.IO) { loadDesktopHomeContent(db, playlistName) }
        homeCatalog.value = result.getOrDefault(emptyList<Map<String, Any?>>() to emptyList())
        homeCatalogError.value = result.exceptionOrNull()?.let { it.message ?: it.toString() }
        homeCatalogLoading.value = false
    }

    /** Opens [movie]'s details on MOVIES. */
    fun openMovie(movie: Map<String, Any?>, currentScreen: MutableState<DesktopScreen>) {
        pendingMovie.value = movie
        currentScreen.value = DesktopScreen.MOVIES
    }

    /** Opens [series]' details on SERIES. */
    fun openSeries(series: Map<String, Any?>, currentScreen: MutableState<DesktopScreen>) {
        pendingSeries.value = series
        currentScreen.value = DesktopScreen.SERIES
    }

    /** Opens [name]'s titles on SEARCH: only those they directed with [directorOnly]. */
    fun openPerson(name: String, directorOnly: Boolean, currentScreen: MutableState<DesktopScreen>) {
        personBrowse.value = name to directorOnly
        currentScreen.value = DesktopScreen.SEARCH
    }

    /** Holds [play] for the PIN prompt; with no PIN set a locked play is dropped. */
    fun holdForParentalPin(play: () -> Unit) {
        if (DesktopPins.parentalPinSet(parentalPin.value)) pendingParentalPlay.value = play
    }

    /**
     * The parental guard of startMoviePlayback and RemoteCommandCollector: (item or null, URL,
     * title, content id, play). With the lock off it plays. A given item plays unless it is
     * locked; without one, guardParentalPlay looks the request up in the catalogue and the live
     * channels.
     */
    val guard: (Map<String, Any?>?, String, String, String, () -> Unit) -> Unit = { item, url, title, contentId, play ->
        when {
            !desktopParentalEnabled(db) -> play()
            item != null -> if (desktopParentalItemLocked(item)) holdForParentalPin(play) else play()
            else -> scope.launch { guardParentalPlay(url, title, contentId, play, homeCatalog, db, parentalPin, pendingParentalPlay) }
        }
    }

    /**
     * Answers the PIN prompt with [input]: the right PIN runs the held play; a wrong one counts
     * toward the throttle. Returns what the prompt shows: empty after the right PIN.
     */
    fun answerParentalPin(input: String, strings: AppStrings): String {
        checkDesktopParentalPin(db, strings, input, pinThrottle)?.let { return it }
        val play = pendingParentalPlay.value
        pendingParentalPlay.value = null
        play?.invoke()
        return ""
    }
}

private fun desktopApplication(services: DesktopServices) = application {
    val db = services.db
    val accountClient = services.accountClient
    val strings = desktopAppStrings()
    val appScope = rememberCoroutineScope()
    val activePlaylistId = remember { mutableStateOf("") }
    val activePlaylistName = remember { mutableStateOf("") }
    val sourceRev = remember { mutableStateOf(0) }
    val activeProfile = services.profileManager.activeProfile.collectAsState()
    val profiles = services.profileManager.profiles.collectAsState()
    val profileChosen = services.profileManager.profileChosen.collectAsState()
    val app = remember { DesktopAppState(db, appScope) }
    // Restores the active playlist and prunes old history at start, and again after a source
    // change, then loads its catalogue; the profiles are restored once.
    LaunchedEffect(sourceRev.value, app.homeCatalogRev.intValue) {
        withContext(Dispatchers.IO) { loadActivePlaylist(db, activePlaylistId, activePlaylistName) }
        app.loadHomeCatalog(activePlaylistName.value)
    }
    LaunchedEffect(Unit) { services.profileManager.restore() }
    // Cloud sync on sign-in and profile change, cloud settings on sign-in, and the remote
    // receiver (premium accounts only).
    val accountStateCollector = remember {
        AccountStateCollector(Ref.BooleanRef(), services.profileManager, Ref.ObjectRef(), activeProfile, accountClient, db) {
            sourceRev.value++
        }
    }
    // One emission at a time, so a profile change at start can't run a second reconcile beside the first.
    val accountSyncLock = remember { Mutex() }
    LaunchedEffect(Unit) {
        accountClient.state.collect { accountSyncLock.withLock { accountStateCollector.emit(it) } }
    }
    // Choosing another profile syncs that profile's data too (the collector skips an id it synced).
    LaunchedEffect(activeProfile.value?.id) { accountSyncLock.withLock { accountStateCollector.emit(accountClient.state.value) } }
    // A profile switch overlays its own theme settings: they apply at once.
    LaunchedEffect(activeProfile.value?.id) { applyDesktopAppearance(db) }
    LaunchedEffect(Unit) {
        accountClient.state.collect(AccountSettingsCollector(Ref.BooleanRef(), appScope, accountClient) {
            applyCloudSettings(db, it)
            applyDesktopAppearance(db)
        })
    }
    LaunchedEffect(Unit) { observeReceiver(accountClient, appScope) }
    // Programme reminders: the due check is polled, and a reminder that fires shows as a banner.
    val firedReminder = remember { mutableStateOf<DesktopCatchup.EpgReminder?>(null) }
    LaunchedEffect(Unit) {
        while (true) {
            withContext(Dispatchers.IO) { runCatchupCheck(db) }
            delay(20_000)
        }
    }
    LaunchedEffect(Unit) { DesktopCatchup.firedReminder.filterNotNull().collect(FiredReminderCollector(firedReminder)) }
    val windowState = rememberWindowState(width = 1280.dp, height = 800.dp)
    // The intro plays at start unless its setting ("showIntroAnimation") is "false"; the screens
    // come once it ends or is skipped.
    val showIntroAnimation = remember { mutableStateOf(runCatching { db.getSetting("showIntroAnimation") }.getOrNull() != "false") }
    val introUiReady = remember { mutableStateOf(false) }
    val showDesktopIntro = remember { mutableStateOf(true) }
    Window(
        onCloseRequest = ::exitApplication,
        title = strings.appName,
        state = windowState,
    ) {
        // Timed from the window's first content, so a slow start does not eat the intro.
        LaunchedEffect(Unit) { introAnimationDelay(showIntroAnimation, introUiReady, showDesktopIntro) }
        val currentScreen = remember { mutableStateOf(desktopStartScreen(db)) }
        val scheme = if (DesktopUiColors.dark) darkColorScheme(primary = DesktopUiColors.accent, onPrimary = androidx.compose.ui.graphics.Color.White)
        else lightColorScheme(primary = DesktopUiColors.accent)
        DesktopScaledTheme(colorScheme = scheme) {
            Surface(color = DesktopUiColors.currentBackground, contentColor = DesktopUiColors.text) {
                if (introUiReady.value) {
                    // Who's watching: whenever profiles exist and none is chosen (at start, and again after
                    // the chosen profile was deleted).
                    if (profiles.value.isNotEmpty() && !profileChosen.value) DesktopProfilesScreen(services.profileManager, strings) {}
                    else DesktopMainContent(strings, currentScreen, services, app, sourceRev, window, windowState, firedReminder)
                }
                if (showDesktopIntro.value && showIntroAnimation.value) {
                    DesktopIntroOverlay(strings) {
                        introUiReady.value = true
                        showDesktopIntro.value = false
                    }
                }
                DesktopParentalPrompt(app, strings)
            }
        }
    }
}

/**
 * Cloud settings pulled at sign-in become local settings; whole numbers keep no fraction. The
 * parental lock and PIN stay local: an account copy never changes them.
 */
internal fun applyCloudSettings(db: DesktopDatabase, cloud: Map<String, Any?>) {
    cloud.forEach { (key, value) ->
        if (key == "parentalEnabled" || key == "parentalPin") return@forEach
        val text = when (value) {
            null -> return@forEach
            is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
            else -> value.toString()
        }
        runCatching { db.setSetting(key, text) }
    }
}

/** The sidebar's entries: every screen but the player, which a play job opens. */
internal fun desktopSidebarScreens(): List<DesktopScreen> =
    DesktopScreen.entries.filter { it != DesktopScreen.PLAYER }

@Composable
private fun DesktopMainContent(
    strings: AppStrings,
    currentScreen: MutableState<DesktopScreen>,
    services: DesktopServices,
    app: DesktopAppState,
    sourceRev: MutableState<Int>,
    window: ComposeWindow,
    windowState: WindowState,
    firedReminder: MutableState<DesktopCatchup.EpgReminder?>,
) {
    val onNavigate: (DesktopScreen) -> Unit = { currentScreen.value = it }
    // A source was added, switched, edited, merged or deleted: the active playlist is read again.
    val onSourceChanged: (String) -> Unit = { sourceRev.value++ }
    val player = remember { DesktopPlayerState() }
    // The parental PIN is a setting that each profile overlays and SETTINGS sets: it is read again
    // on each screen change (a profile chosen comes back to a screen too).
    LaunchedEffect(currentScreen.value) {
        app.parentalPin.value = withContext(Dispatchers.IO) { runCatching { services.db.getSetting("parentalPin") }.getOrNull() }
    }
    // Remote commands (the receiver runs for premium accounts only, as AccountReceiverCollector
    // decides) drive the player and the screens.
    LaunchedEffect(Unit) {
        services.accountClient.incoming.collect(
            RemoteCommandCollector(desktopSidebarScreens(), this, app.guard, currentScreen, player.returnScreen, player.episodeQueue,
                player.episodeIndex, player.series, player.season, player.variants, player.variantIndex, player.title, player.logo,
                player.isLive, player.startPositionMs, player.streamUrl),
        )
    }
    // A live channel: the player opens on it and returns to Live TV.
    val onPlayLive: (String, String, String) -> Unit = { url, title, logo ->
        player.play(url, title, logo, true, currentScreen.value, currentScreen)
    }
    // A catch-up programme of a live channel: seekable, not live.
    val onPlayCatchup: (String, String, String) -> Unit = { url, title, logo ->
        player.play(url, title, logo, false, currentScreen.value, currentScreen, catchup = true)
    }
    val activeProfile = services.profileManager.activeProfile.collectAsState()
    // The player takes the whole window; Back returns to the screen it came from (and ends a catch-up).
    if (currentScreen.value == DesktopScreen.PLAYER) {
        DesktopPlayerScreen(services.db, strings, player, window, windowState, services.accountClient, activeProfile.value?.name.orEmpty()) {
            player.catchup.value = false
            currentScreen.value = player.returnScreen.value
        }
        return
    }
    Row(Modifier.fillMaxSize().background(DesktopUiColors.currentBackground)) {
        Column(
            Modifier.width(200.dp).fillMaxHeight().background(DesktopUiColors.bar)
                .verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            for (screen in desktopSidebarScreens()) {
                SidebarEntry(
                    icon = sidebarIcon(screen),
                    label = sidebarLabel(strings, screen),
                    selected = currentScreen.value == screen,
                    onClick = DesktopSidebarNavigateAction(onNavigate, screen),
                )
            }
        }
        Box(Modifier.fillMaxSize().background(DesktopUiColors.currentBackground)) {
            when (currentScreen.value) {
                DesktopScreen.HOME -> DesktopHomeScreen(services.db, strings, sourceRev.value, app, player, currentScreen)
                DesktopScreen.MOVIES -> DesktopMoviesScreen(services.db, strings, sourceRev.value, player, currentScreen, app)
                DesktopScreen.SERIES -> DesktopSeriesScreen(services.db, strings, sourceRev.value, player, currentScreen, app)
                DesktopScreen.SEARCH -> DesktopSearchScreen(services.db, strings, sourceRev.value, app, player, currentScreen)
                DesktopScreen.LIVE_TV -> DesktopLiveTvScreen(services.db, services.epgManager, strings, sourceRev.value, onPlayLive,
                    services.accountClient, activeProfile, onPlayCatchup) {
                    currentScreen.value = DesktopScreen.ADD_SOURCE
                }
                DesktopScreen.MULTIVIEW -> DesktopMultiviewScreen(services.db, strings, sourceRev.value)
                DesktopScreen.ACCOUNT -> DesktopAccountScreen(services.accountClient, services.db, strings, onSourceChanged, services.profileManager)
                DesktopScreen.ADD_SOURCE -> DesktopAddSourceScreen(services.db, services.accountClient, strings, onSourceChanged)
                DesktopScreen.DOWNLOADS -> DesktopDownloadsScreen(services.db, strings, player, currentScreen)
                DesktopScreen.SETTINGS -> DesktopSettingsScreen(services.db, services.accountClient, strings, onSourceChanged)
                DesktopScreen.PROFILES -> DesktopProfilesScreen(services.profileManager, strings) { currentScreen.value = DesktopScreen.HOME }
                DesktopScreen.AI_ASSISTANT -> DesktopAiAssistantScreen(services, strings, app, player, currentScreen)
                DesktopScreen.FAVORITES -> DesktopFavoritesScreen(services.db, strings, sourceRev.value, app, player, currentScreen)
                DesktopScreen.HISTORY -> DesktopHistoryScreen(services.db, strings, sourceRev.value, app, player, currentScreen)
                else -> Unit
            }
            ReminderBanner(services.db, strings, firedReminder, onPlayLive, Modifier.align(Alignment.TopEnd))
        }
    }
}

@Composable
private fun SidebarEntry(icon: ImageVector, label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp)
            .background(if (selected) DesktopUiColors.card else DesktopUiColors.bar)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val tint = if (selected) DesktopUiColors.accent else DesktopUiColors.textDim
        Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        Text(label, color = if (selected) DesktopUiColors.text else DesktopUiColors.textDim, fontSize = 14.sp)
    }
}

internal fun sidebarLabel(strings: AppStrings, screen: DesktopScreen): String = when (screen) {
    DesktopScreen.HOME -> strings.home
    DesktopScreen.LIVE_TV -> strings.liveTv
    DesktopScreen.MULTIVIEW -> strings.multiview
    DesktopScreen.MOVIES -> strings.movies
    DesktopScreen.SERIES -> strings.series
    DesktopScreen.FAVORITES -> strings.favorites
    DesktopScreen.SEARCH -> strings.search
    DesktopScreen.HISTORY -> strings.history
    DesktopScreen.DOWNLOADS -> strings.downloadsTitle
    DesktopScreen.SETTINGS -> strings.settings
    DesktopScreen.ADD_SOURCE -> strings.addPlaylist
    DesktopScreen.PROFILES -> strings.profilesTitle
    DesktopScreen.ACCOUNT -> strings.accountNav
    DesktopScreen.PLAYER -> ""
    DesktopScreen.AI_ASSISTANT -> strings.aiAssistant
}

internal fun sidebarIcon(screen: DesktopScreen): ImageVector = when (screen) {
    DesktopScreen.HOME -> Icons.Filled.Home
    DesktopScreen.LIVE_TV -> Icons.Filled.Tv
    DesktopScreen.MULTIVIEW -> Icons.Filled.GridView
    DesktopScreen.MOVIES -> Icons.Filled.Movie
    DesktopScreen.SERIES -> Icons.Filled.VideoLibrary
    DesktopScreen.FAVORITES -> Icons.Filled.Favorite
    DesktopScreen.SEARCH -> Icons.Filled.Search
    DesktopScreen.HISTORY -> Icons.Filled.History
    DesktopScreen.DOWNLOADS -> Icons.Filled.Download
    DesktopScreen.SETTINGS -> Icons.Filled.Settings
    DesktopScreen.ADD_SOURCE -> Icons.Filled.AddCircle
    DesktopScreen.PROFILES -> Icons.Filled.People
    DesktopScreen.ACCOUNT -> Icons.Filled.AccountCircle
    DesktopScreen.PLAYER -> Icons.Filled.PlayCircle
    DesktopScreen.AI_ASSISTANT -> Icons.Filled.Psychology
}
