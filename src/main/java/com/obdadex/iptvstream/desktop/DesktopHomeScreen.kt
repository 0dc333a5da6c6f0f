/*
 * The HOME screen, where the program opens: a featured title from the active source's showcase,
 * continue watching, the last live channel, For You picks, the showcase, newly added titles and
 * series to discover, then favourite and live channels, with the loading, empty and error states
 * of the catalogue. Rows honour the parental lock. A history entry's click goes through
 * EntryClickAction, an episode to resume through playHistoryEpisodeParental, a catalogue card to
 * its details on MOVIES or SERIES, and live and direct plays through the app's parental guard.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obdadex.iptvstream.desktop.components.LoadingIndicator
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import com.obdadex.iptvstream.desktop.util.MediaUtils.formatPlaybackTime
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** HOME's rows beside the catalogue's, from the history, the favourites and the active source. */
internal class DesktopHomeRows(
    val noSource: Boolean = false,
    val resume: List<Map<String, Any?>> = emptyList(),
    val lastLive: Map<String, Any?>? = null,
    val forYou: List<Map<String, Any?>> = emptyList(),
    val favoriteChannels: List<Map<String, Any?>> = emptyList(),
    val liveChannels: List<Map<String, Any?>> = emptyList(),
)

/**
 * Loads HOME's rows through the resume, last-live, For You, favourite and live-channel loaders;
 * with the parental lock on, locked entries (also live channels of a restricted category) are
 * left out. Live channels carry the link they play under.
 */
internal fun loadDesktopHomeRows(
    db: DesktopDatabase,
    catalog: Pair<List<Map<String, Any?>>, List<Map<String, Any?>>>,
    parentalLocked: Boolean,
): DesktopHomeRows {
    /**
     * Without a playlist source every row stays empty and `noSource` is set; the screen then shows
     * its no-source state instead of rows.
     */
    val source = loadPlaylistSource(db) ?: return DesktopHomeRows(noSource = true)
    /**
     * With the lock off this passes every item; with it on, items that `desktopParentalItemLocked`
     * flags are dropped.
     */
    val allowed = { item: Map<String, Any?> -> !parentalLocked || !desktopParentalItemLocked(item) }
    /**
     * A client exists only for an Xtream source. Every Xtream-only step below is skipped for other
     * source types.
     */
    val xtream = if (source.type == "XTREAM") DesktopXtreamClient(source.url, source.username, source.password) else null
    /**
     * For Xtream sources the list holds url, username and password in that order; other sources
     * get an empty list. It goes to `liveChannelUrl` together with `ext`.
     */
    val creds = if (xtream != null) listOf(source.url, source.username, source.password) else emptyList()
    /**
     * A failing extension lookup falls back to "ts". A source without a client gets an empty
     * extension.
     */
    val ext = xtream?.let { runCatching { it.preferredLiveExtension() }.getOrDefault("ts") }.orEmpty()
    /**
     * Restricted categories are fetched only when the lock is on and the source is Xtream. A
     * failing category fetch gives an empty list, and so no category-level restriction.
     */
    val restrictedIds = if (parentalLocked && xtream != null) {
        DesktopParentalControl.restrictedCategoryIds(runCatching { xtream.getLiveCategories() }.getOrDefault(emptyList()))
    } else emptySet()
    /**
     * The live channels are filtered with the category-aware check, while the other rows use the
     * item-only `allowed`. Each channel then gains a `direct_url` built by `liveChannelUrl`,
     * replacing any earlier one, which `playChannel` reads. For You receives the catalogue lists
     * wrapped in fresh states because its loader takes states.
     */
    return DesktopHomeRows(
        resume = loadResumeItems(db).filter(allowed),
        lastLive = lastLiveEntry(db)?.takeIf(allowed),
        forYou = loadForYouPicks(db, mutableStateOf(catalog.first), mutableStateOf(catalog.second)).filter(allowed),
        favoriteChannels = loadFavoriteLiveChannels(db).filter(allowed),
        liveChannels = loadActiveLiveChannels(db, parentalLocked).filterNot { parentalLocked && desktopParentalItemLocked(it, restrictedIds) }
            .map { it + ("direct_url" to liveChannelUrl(it, creds, ext)) },
    )
}

/**
 * Builds the screen's state. The history, favourites and live rows come from `loadDesktopHomeRows`
 * on IO. The showcase, newest and series rows are derived from the catalogue during composition. A
 * 10-second timer rotates the featured title, whose TMDB details are cached per title.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun DesktopHomeScreen(
    db: DesktopDatabase,
    strings: AppStrings,
    sourceRev: Int,
    app: DesktopAppState,
    player: DesktopPlayerState,
    currentScreen: MutableState<DesktopScreen>,
) {
    // The first list holds the catalogue's movies and the second its series. Reading the state
    // here recomposes the screen when the catalogue is replaced.
    val catalog = app.homeCatalog.value
    val parentalLocked = remember(sourceRev) { desktopParentalEnabled(db) }
    // Null until the first load finishes; the loading indicator shows until then.
    val rows = remember { mutableStateOf<DesktopHomeRows?>(null) }
    val playbackError = remember { mutableStateOf("") }
    val featuredDetails = remember { mutableStateOf<DesktopTmdbClient.TmdbDetails?>(null) }
    // Advanced only by the timer below; each step moves the featured title one place.
    val cycle = remember { mutableIntStateOf(0) }
    val artFallback = rememberDesktopArtFallback()
    // One TMDB client per composition of this screen, shared by the enrichers and the featured
    // lookup.
    val tmdb = remember { DesktopTmdbClient.fromEnvironment(db) }
    // The rows reload when the catalogue or the lock state changes. A new `sourceRev` affects them
    // only through the re-read lock.
    LaunchedEffect(catalog, parentalLocked) {
        rows.value = withContext(Dispatchers.IO) { loadDesktopHomeRows(db, catalog, parentalLocked) }
    }
    // The same item-level parental predicate the loader uses, applied here to the
    // catalogue-derived rows.
    val allowed: (Map<String, Any?>) -> Boolean = { !parentalLocked || !desktopParentalItemLocked(it) }
    val movies = remember(catalog, parentalLocked) { catalog.first.filter(allowed) }
    val series = remember(catalog, parentalLocked) { catalog.second.filter(allowed) }
    // The catalogue's series by identity; For You marks its picks itself.
    val seriesSet = remember(catalog) { Collections.newSetFromMap(IdentityHashMap<Map<String, Any?>, Boolean>()).apply { addAll(catalog.second) } }
    // A Boolean `_foryou_series` flag decides first. Otherwise an item counts as a series only if
    // that very map instance is in the unfiltered catalogue's series, so an equal copy built
    // elsewhere is not counted.
    val isSeries: (Map<String, Any?>) -> Boolean = { it["_foryou_series"] as? Boolean ?: (it in seriesSet) }
    // Up to 12 titles sampled from the allowed movies and series together.
    val showcase = remember(movies, series) { desktopShowcaseSample(movies + series, 12) }
    // The 12 most recently added titles across both kinds.
    val newest = remember(movies, series) { sortDesktopMedia(movies + series, DesktopMediaSort.NEWEST_ADDED).take(12) }
    val seriesPicks = remember(series) { desktopShowcaseSample(series, 12) }
    // Empty until the rows have loaded, so the For You row and its enrichment start out empty.
    val forYou = rows.value?.forYou.orEmpty()
    // The featured title turns through the showcase every 10 s.
    val featured = rotatingSelection(showcase, cycle.intValue, 1).firstOrNull()
    // Restarts with a new showcase, but `cycle` keeps its value, so the rotation continues from
    // the same step. The loop ends only when the effect is cancelled.
    LaunchedEffect(showcase) {
        while (true) {
            delay(10_000)
            cycle.intValue++
        }
    }
    // Ratings for the whole catalogue, TMDB details for the titles the rows show and the featured one.
    LaunchedEffect(catalog) {
        // The rating enricher starts only once the catalogue holds at least one title.
        if (catalog.first.isNotEmpty() || catalog.second.isNotEmpty()) withContext(Dispatchers.IO) { startRatingEnricher(db, tmdb, catalog) }
    }
    // Reruns whenever any shown row changes. Errors from `enrichScope` are swallowed, so a TMDB
    // failure leaves the rows as they are.
    LaunchedEffect(showcase, newest, seriesPicks, forYou) {
        // `distinct` compares maps by content, so a title shown in two rows is enriched once.
        val shown = (showcase + newest + seriesPicks + forYou).distinct()
        withContext(Dispatchers.IO) { runCatching { enrichScope(shown.filterNot(isSeries), shown.filter(isSeries), tmdb) } }
    }
    // Each featured title is looked up once; the rotation comes back to it from there.
    val featuredLookups = remember(catalog) { HashMap<Map<String, Any?>, DesktopTmdbClient.TmdbDetails?>() }
    // The cached value is shown first, or null for an unseen title, so the previous title's
    // details never linger. `in` checks the cache's keys, so a lookup that returned null also
    // counts as done and is not repeated. For example, A is looked up and cached; the rotation
    // moves to B and later back to A, which shows A's cached details with no new request.
    LaunchedEffect(featured) {
        featuredDetails.value = featuredLookups[featured]
        if (featured == null || featured in featuredLookups) return@LaunchedEffect
        featuredDetails.value = withContext(Dispatchers.IO) { lookupTmdbDetails(featured, isSeries(featured), tmdb) }
            .also { featuredLookups[featured] = it }
    }

    // The ways into details and the player.
    val ways = remember(parentalLocked) { DesktopEntryWays(app, player, db, currentScreen, DesktopScreen.HOME, parentalLocked) }
    // Series go to their details through `openSeries`; everything else goes to `openMovie`.
    val openItem: (Map<String, Any?>) -> Unit = { if (isSeries(it)) app.openSeries(it, currentScreen) else app.openMovie(it, currentScreen) }
    // The featured play button takes one of three ways, chosen in the order below.
    val playFeatured: (Map<String, Any?>) -> Unit = { item ->
        val direct = item["direct_url"]?.toString().orEmpty()
        val name = cleanMediaTitle(item["name"]?.toString().orEmpty())
        when {
            // A series has no single stream, so its play button opens its details instead.
            isSeries(item) -> openItem(item)
            // A title with a direct link is played through the parental guard as non-live,
            // returning to HOME.
            direct.isNotBlank() -> app.guard(item, direct, name, "") {
                player.play(direct, name, desktopMediaImage(item), false, DesktopScreen.HOME, currentScreen)
            }
            else -> app.scope.launch {
                startMoviePlayback(app.guard, item, strings, db, playbackError, player.returnScreen, player.isLive, player.series,
                    player.title, player.logo, player.startPositionMs, player.streamUrl, player.variants, player.variantIndex, currentScreen)
            }
        }
    }
    // A channel of the rows is its own item for the guard, so it needs no lookup.
    val playChannel: (Map<String, Any?>) -> Unit = { ch ->
        val url = ch["direct_url"]?.toString().orEmpty()
        val name = ch["name"]?.toString().orEmpty()
        app.guard(ch, url, name, "") { player.play(url, name, ch["stream_icon"]?.toString().orEmpty(), true, DesktopScreen.HOME, currentScreen) }
    }

    // The rows decide whether anything below can be drawn, so loading and the no-source state
    // return early.
    val r = rows.value
    if (r == null) {
        LoadingIndicator()
        return
    }
    if (r.noSource) {
        // The no-source state's action switches the screen to ADD_SOURCE.
        DesktopNoSourceState(strings) { currentScreen.value = DesktopScreen.ADD_SOURCE }
        return
    }
    // Checks the unfiltered lists, so a catalogue that the parental lock empties does not count as
    // empty here.
    val catalogEmpty = catalog.first.isEmpty() && catalog.second.isEmpty()
    val error = app.homeCatalogError.value
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(strings.homeTagline, color = DesktopUiColors.textDim)
                // The remaining count is read during composition; the line appears only while
                // ratings are still pending.
                val remaining = DesktopRatingEnricher.remaining
                if (remaining > 0) Text(strings.ratingsLoadingFmt.format(remaining), color = DesktopUiColors.textDim, fontSize = 12.sp)
                if (playbackError.value.isNotBlank()) Text(playbackError.value, color = DesktopUiColors.accent)
            }
        }
        when {
            // The branches are checked in order. Loading wins only while the catalogue is still
            // empty; with titles already present, the rows show instead of the loading notice. An
            // error comes next and an empty catalogue last.
            app.homeCatalogLoading.value && catalogEmpty -> item { HomeNotice(strings.contentPreparing, strings.catalogLoadingMsg, loading = true) }
            error != null -> item {
                HomeNotice(strings.catalogUnreachable, strings.catalogLoadError) {
                    // Retry bumps `homeCatalogRev`. The refresh icon is the button's only content,
                    // so its description names it.
                    Button(onClick = { app.homeCatalogRev.intValue++ }) { Icon(Icons.Filled.Refresh, contentDescription = strings.retry) }
                    OutlinedButton(onClick = { currentScreen.value = DesktopScreen.SETTINGS }) { Text(strings.checkSource) }
                }
            }
            // An empty catalogue that is not loading and has no error offers Live TV and a check
            // of the source.
            catalogEmpty -> item {
                HomeNotice(strings.noContentInSource, "") {
                    Button(onClick = { currentScreen.value = DesktopScreen.LIVE_TV }) { Text(strings.goLiveTv) }
                    OutlinedButton(onClick = { currentScreen.value = DesktopScreen.SETTINGS }) { Text(strings.checkSource) }
                }
            }
        }
        // Clicking the card opens the featured title; its button runs `playFeatured`.
        featured?.let { item -> item { HomeFeaturedCard(item, featuredDetails.value, strings, artFallback, { openItem(item) }) { playFeatured(item) } } }
        homeRow(strings.continueWatching, Icons.Filled.History, r.resume) { entry ->
            // An episode's series name comes from the catalogue, as its history title lacks it.
            val sid = UrlNormalizer.normalizeXtreamId(entry["contentId"])
            // Non-episodes and entries without an id get no series name. The lookup uses the
            // unfiltered series list, and a missing match also yields an empty name.
            val seriesName = if (entry["type"] != "episode" || sid.isBlank()) ""
            else catalog.second.firstOrNull { UrlNormalizer.normalizeXtreamId(it["series_id"]) == sid }?.get("name")?.toString().orEmpty()
            // Resume goes through the shared entry ways, the same ones HISTORY uses for its
            // entries.
            HomeResumeCard(entry, seriesName, strings, artFallback) { ways.resume(entry) }
        }
        // The last live channel is opened through `ways.open`, not `playChannel`, because it comes
        // from history rather than from the rows' built links.
        r.lastLive?.let { entry -> item { HomeLastLiveCard(entry, strings, artFallback) { ways.open(entry) } } }
        homeRow(strings.forYou, Icons.Filled.ThumbUp, forYou) { HomeMediaCard(it, strings, artFallback) { openItem(it) } }
        homeRow(strings.obdadexPick, Icons.Filled.Star, showcase) { HomeMediaCard(it, strings, artFallback) { openItem(it) } }
        homeRow(strings.newlyAdded, Icons.Filled.NewReleases, newest) { HomeMediaCard(it, strings, artFallback) { openItem(it) } }
        homeRow(strings.seriesDiscovery, Icons.Filled.VideoLibrary, seriesPicks) { HomeMediaCard(it, strings, artFallback) { openItem(it) } }
        // Both channel rows play through `playChannel`, which relies on the `direct_url` the
        // loader attached.
        homeRow(strings.favoriteChannels, Icons.Filled.Favorite, r.favoriteChannels) { HomeChannelCard(it, strings, artFallback) { playChannel(it) } }
        homeRow(strings.liveChannels, Icons.Filled.Tv, r.liveChannels) { HomeChannelCard(it, strings, artFallback) { playChannel(it) } }
    }
}

/** A row of [entries] under its heading; the icon names the row where its label is empty. Empty rows are left out. */
private fun LazyListScope.homeRow(
    label: String,
    icon: ImageVector,
    entries: List<Map<String, Any?>>,
    card: @Composable (Map<String, Any?>) -> Unit,
) {
    // An empty row adds no item at all, heading included.
    if (entries.isEmpty()) return
    item {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon carries the label as its description, so the row stays named when the
                // label is blank and only the icon shows.
                Icon(icon, contentDescription = label, tint = DesktopUiColors.accent, modifier = Modifier.size(22.dp))
                if (label.isNotBlank()) {
                    Spacer(Modifier.width(8.dp))
                    Text(label, color = DesktopUiColors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Items are unkeyed, so the row tracks its cards by position.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) { items(entries) { card(it) } }
        }
    }
}

/** A loading, empty or error notice of the catalogue, with its buttons. */
@Composable
private fun HomeNotice(title: String, text: String, loading: Boolean = false, actions: @Composable RowScope.() -> Unit = {}) {
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The spinner shows only for the loading notice.
        if (loading) CircularProgressIndicator(color = DesktopUiColors.accent)
        Text(title, color = DesktopUiColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        if (text.isNotBlank()) Text(text, color = DesktopUiColors.textDim, textAlign = TextAlign.Center)
        // The action row is laid out even when a notice has no actions, which leaves an empty row
        // under the text.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), content = actions)
    }
}

/** The featured title: its backdrop (TMDB's when known), name, facts and overview, and a play button. */
@Composable
private fun HomeFeaturedCard(
    item: Map<String, Any?>,
    details: DesktopTmdbClient.TmdbDetails?,
    strings: AppStrings,
    artFallback: Painter,
    onOpen: () -> Unit,
    onPlay: () -> Unit,
) {
    // Keyed on the enricher's version, so the rating is recomputed whenever new ratings arrive.
    val rating = remember(DesktopRatingEnricher.version, item) { desktopEffectiveRating(item) }
    // The year, the rating with one decimal in US format (7.46 becomes "7.5") and TMDB's genres.
    // Blank parts are dropped and the rest are joined with " • ".
    val facts = listOf(desktopEffectiveYear(item), rating?.let { String.format(Locale.US, "%.1f", it) }.orEmpty(),
        details?.genres.orEmpty()).filter { it.isNotBlank() }
    // A non-blank TMDB overview wins; otherwise the title's own plot is used, or nothing.
    val overview = details?.overview?.takeIf { it.isNotBlank() } ?: item["plot"]?.toString().orEmpty()
    Box(Modifier.fillMaxWidth().height(320.dp).clip(RoundedCornerShape(16.dp)).background(DesktopUiColors.card).clickable(onClick = onOpen)) {
        // A non-blank TMDB backdrop is preferred over the title's own image. The fallback art
        // covers loading, errors and an empty model.
        AsyncImage(model = details?.backdropUrl?.takeIf { it.isNotBlank() } ?: desktopMediaImage(item), contentDescription = null,
            placeholder = artFallback, error = artFallback, fallback = artFallback, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        // A dark-to-clear gradient from the left keeps the white text readable over any backdrop.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color.Black.copy(alpha = 0.85f), Color.Transparent))))
        Column(Modifier.align(Alignment.CenterStart).width(560.dp).padding(28.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Surface(color = DesktopUiColors.accent, shape = RoundedCornerShape(6.dp)) {
                Text(strings.discoverLabel, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
            }
            Text(cleanMediaTitle(item["name"]?.toString().orEmpty()), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (facts.isNotEmpty()) Text(facts.joinToString(" • "), color = Color.White.copy(alpha = 0.8f))
            if (overview.isNotBlank()) Text(overview, color = Color.White.copy(alpha = 0.9f), maxLines = 3, overflow = TextOverflow.Ellipsis)
            Button(onClick = onPlay, colors = ButtonDefaults.buttonColors(containerColor = DesktopUiColors.accent, contentColor = Color.White)) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(6.dp))
                Text(strings.clickToWatch)
            }
        }
    }
}

/** A catalogue title's card with its rating badge, which new ratings redraw. */
@Composable
internal fun HomeMediaCard(item: Map<String, Any?>, strings: AppStrings, artFallback: Painter, onClick: () -> Unit) {
    val rating = remember(DesktopRatingEnricher.version, item) { desktopEffectiveRating(item) }
    Card(
        modifier = Modifier.width(160.dp).height(270.dp).clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        // `typeMovie` replaces only a missing name; a present but blank name stays blank.
        MovieCardContent(desktopMediaImage(item), cleanMediaTitle(item["name"]?.toString() ?: strings.typeMovie), artFallback,
            rating?.let { String.format(Locale.US, "%.1f", it) }.orEmpty(), desktopEffectiveYear(item))
    }
}

/** A history entry to resume: its picture, how far it was watched and what remains. */
@Composable
private fun HomeResumeCard(entry: Map<String, Any?>, seriesName: String, strings: AppStrings, artFallback: Painter, onClick: () -> Unit) {
    // Position and duration count only when stored as Long; any other type or a missing value
    // reads as 0.
    val position = entry["positionMs"] as? Long ?: 0L
    val duration = entry["durationMs"] as? Long ?: 0L
    Card(
        modifier = Modifier.width(260.dp).height(210.dp).clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        AsyncImage(model = entry["stream_icon"]?.toString().orEmpty(), contentDescription = null, placeholder = artFallback,
            error = artFallback, fallback = artFallback, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(120.dp))
        // With a duration the bar shows the watched share; for example, 30 minutes of 60 gives
        // 0.5. A zero duration shows an empty bar instead of dividing by zero.
        LinearProgressIndicator(progress = { if (duration > 0) position.toFloat() / duration else 0f }, modifier = Modifier.fillMaxWidth(),
            color = DesktopUiColors.accent)
        Column(Modifier.padding(10.dp)) {
            if (seriesName.isNotBlank()) Text(cleanMediaTitle(seriesName), color = DesktopUiColors.text, fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Text(entry["name"]?.toString().orEmpty(), color = DesktopUiColors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The remaining time is clamped at zero. For example, a duration of 3,600,000 ms and a
            // position of 900,000 ms leave 2,700,000 ms to format.
            Text(strings.remainingFmt.format(formatPlaybackTime((duration - position).coerceAtLeast(0L))), color = DesktopUiColors.textDim,
                fontSize = 11.sp)
        }
    }
}

/** The channel last watched live, with its play button. */
@Composable
private fun HomeLastLiveCard(entry: Map<String, Any?>, strings: AppStrings, artFallback: Painter, onPlay: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().height(120.dp).clickable(onClick = onPlay),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Row(Modifier.fillMaxSize().padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // `Fit` keeps a channel logo whole rather than cropping it like poster art.
            AsyncImage(model = entry["stream_icon"]?.toString().orEmpty(), contentDescription = null, placeholder = artFallback,
                error = artFallback, fallback = artFallback, contentScale = ContentScale.Fit, modifier = Modifier.size(88.dp).clip(RoundedCornerShape(12.dp)))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Surface(color = DesktopUiColors.accent, shape = RoundedCornerShape(6.dp)) {
                    Text(strings.livePreview, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
                }
                Text(entry["name"]?.toString().orEmpty(), color = DesktopUiColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            Button(onClick = onPlay, colors = ButtonDefaults.buttonColors(containerColor = DesktopUiColors.accent, contentColor = Color.White)) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(6.dp))
                Text(strings.playLiveChannel)
            }
        }
    }
}

/** A live channel's tile: its logo, a live badge and its name. */
@Composable
internal fun HomeChannelCard(channel: Map<String, Any?>, strings: AppStrings, artFallback: Painter, onClick: () -> Unit) {
    Card(
        modifier = Modifier.width(180.dp).height(150.dp).clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        // The logo area takes the card's height left over after the name line below it.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            AsyncImage(model = channel["stream_icon"]?.toString().orEmpty(), contentDescription = null, placeholder = artFallback,
                error = artFallback, fallback = artFallback, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize().padding(12.dp))
            // The live badge sits over the logo's top-start corner.
            Surface(color = DesktopUiColors.accent, shape = RoundedCornerShape(6.dp), modifier = Modifier.padding(8.dp)) {
                Text(strings.liveBadge, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
            }
        }
        Text(channel["name"]?.toString().orEmpty(), color = DesktopUiColors.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(10.dp))
    }
}
