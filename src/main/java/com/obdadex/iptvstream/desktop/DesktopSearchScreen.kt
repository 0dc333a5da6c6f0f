/*
 * The SEARCH screen: a debounced query over the active source's movies, series and live channels
 * with genre chips, a type filter and a sort, through buildSearchSections; the gateway's titles,
 * the offline metadata index and its people widen the match (loadDesktopSearchAlternatives), and
 * the people it finds stand in a rail. The visible cards get their gateway details through
 * SearchSectionCollector. It also hosts the person view (a cast member's or director's titles,
 * through buildPersonBrowseItems), opened from the rail or from a details screen's credits.
 * Results honour the parental lock; plays go through the app's parental guard.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obdadex.iptvstream.desktop.components.LoadingIndicator
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import java.util.Collections
import java.util.IdentityHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The active source's live channels that SEARCH looks through, read as Live TV reads them, each
 * with the link it plays under; with the lock on, channels of a restricted category are left out.
 */
internal suspend fun loadDesktopSearchLiveChannels(db: DesktopDatabase, strings: AppStrings, parentalLocked: Boolean): List<Map<String, Any?>> {
    // Throwaway states receive what loadLiveTvCatalog loads, the same way Live TV receives it, and
    // are read straight afterwards.
    val creds = mutableStateOf(emptyList<String>())
    val streams = mutableStateOf(emptyList<Map<String, Any?>>())
    val categories = mutableStateOf(emptyList<Map<String, Any?>>())
    loadLiveTvCatalog(db, strings, creds, streams, categories, mutableStateOf(""))
    // Restricted categories are computed only with the lock on; otherwise nothing is filtered.
    val restrictedIds = if (parentalLocked) DesktopParentalControl.restrictedCategoryIds(categories.value) else emptySet()
    val c = creds.value
    // Stays "ts" without the three credential parts, or when every stream already has a direct
    // URL. Otherwise the Xtream server's preferred live extension is asked for, and any failure
    // falls back to "ts".
    val ext = if (c.size < 3 || streams.value.all { !it["direct_url"]?.toString().isNullOrBlank() }) "ts"
    else runCatching { DesktopXtreamClient(c[0], c[1], c[2]).preferredLiveExtension() }.getOrDefault("ts")
    // Each channel kept gets its direct_url replaced by the link built from the credentials and
    // the extension.
    return streams.value.filterNot { parentalLocked && desktopParentalItemLocked(it, restrictedIds) }
        .map { it + ("direct_url" to liveChannelUrl(it, c, ext)) }
}

/**
 * Filters the catalogue by the debounced query, genre, type and sort, and widens the match with
 * the gateway's alternatives. It shows a person's view instead of the results when
 * app.personBrowse is set.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun DesktopSearchScreen(
    db: DesktopDatabase,
    strings: AppStrings,
    sourceRev: Int,
    app: DesktopAppState,
    player: DesktopPlayerState,
    currentScreen: MutableState<DesktopScreen>,
) {
    val catalog = app.homeCatalog.value
    // Read again whenever the source changes, so the lock and everything keyed on it follow the
    // settings.
    val parentalLocked = remember(sourceRev) { desktopParentalEnabled(db) }
    val tmdb = remember(db) { DesktopTmdbClient.fromEnvironment(db) }
    val artFallback = rememberDesktopArtFallback()
    val query = remember { mutableStateOf("") }
    val debouncedQuery = remember { mutableStateOf("") }
    val selectedGenre = remember { mutableStateOf<String?>(null) }
    val filterType = remember { mutableStateOf("all") }
    val sortBy = remember { mutableStateOf("relevance") }
    // Filled by loadDesktopSearchAlternatives for the current term, and cleared for terms shorter
    // than two characters.
    val altSearchIds = remember { mutableStateOf(emptySet<Int>()) }
    val altSearchTitles = remember { mutableStateOf(emptySet<String>()) }
    val personHits = remember { mutableStateOf(emptyList<DesktopTmdbClient.PersonHit>()) }
    val searching = remember { mutableStateOf(false) }
    val liveChannels = remember { mutableStateOf(emptyList<Map<String, Any?>>()) }
    val genres = remember { mutableStateOf(emptyList<String>()) }
    val playbackError = remember { mutableStateOf("") }
    val gridState = rememberLazyGridState()

    // Reloads the searchable channels when the source or the lock changes.
    LaunchedEffect(sourceRev, parentalLocked) {
        liveChannels.value = withContext(Dispatchers.IO) { loadDesktopSearchLiveChannels(db, strings, parentalLocked) }
    }
    // Genre chips come from the first list of the home catalogue.
    LaunchedEffect(catalog) { genres.value = withContext(Dispatchers.IO) { loadGenreSuggestions(db, catalog.first) } }
    // The query is searched once typing pauses.
    LaunchedEffect(query.value) {
        // Each keystroke restarts this effect and cancels the pending delay. The debounced query
        // changes only after 350 ms without typing.
        delay(350)
        debouncedQuery.value = query.value
    }
    // A term under two characters, such as "a", clears the wider results without asking the
    // gateway.
    LaunchedEffect(debouncedQuery.value) {
        val term = debouncedQuery.value.trim()
        if (term.length < 2) {
            altSearchIds.value = emptySet()
            altSearchTitles.value = emptySet()
            personHits.value = emptyList()
            return@LaunchedEffect
        }
        // The finally block resets searching even when a newer term cancels this search, and the
        // new run then sets it again.
        searching.value = true
        try {
            withContext(Dispatchers.IO) { loadDesktopSearchAlternatives(tmdb, term, db, altSearchIds, altSearchTitles, personHits) }
        } finally {
            searching.value = false
        }
    }
    // The states are passed whole, not their values, so derivedStateOf tracks the reads made while
    // building. It recomputes when the query, genre, sort, type or alternatives change, and
    // remember rebuilds it only for a new catalogue or lock.
    val sections = remember(catalog, parentalLocked) {
        derivedStateOf {
            buildSearchSections(catalog as Pair<List<Map<String, Any>>, List<Map<String, Any>>>, debouncedQuery, selectedGenre,
                parentalLocked, altSearchIds, altSearchTitles, sortBy, liveChannels, strings, filterType)
        }
    }
    // The people rail takes grid index 1, so whether it shows shifts every later index.
    val showPeopleRail = personHits.value.isNotEmpty()
    // The cards in view get their gateway details (rating and year).
    LaunchedEffect(showPeopleRail, sections) {
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.map { it.index } }.distinctUntilChanged()
            .collect(SearchSectionCollector(showPeopleRail, sections, tmdb))
    }
    // An identity set: channels are recognised by the very map objects loaded, not by equal
    // contents, and the set is rebuilt when the list changes.
    val live = remember(liveChannels.value) {
        Collections.newSetFromMap(IdentityHashMap<Map<String, Any?>, Boolean>()).apply { addAll(liveChannels.value) }
    }

    // The ways into details and the player; Back from the player returns here.
    val playMovie: (Map<String, Any?>) -> Unit = { movie ->
        val direct = movie["direct_url"]?.toString().orEmpty()
        val name = cleanMediaTitle(movie["name"]?.toString().orEmpty())
        if (direct.isNotBlank()) {
            // A direct URL plays at once through the parental guard, with SEARCH as the screen
            // Back returns to.
            app.guard(movie, direct, name, "") { player.play(direct, name, desktopMediaImage(movie), false, DesktopScreen.SEARCH, currentScreen) }
        } else app.scope.launch {
            // Without a direct URL, startMoviePlayback resolves the stream. Its guard wrapper sets
            // the return screen to SEARCH after playback is allowed.
            startMoviePlayback({ item, url, title, contentId, onAllowed ->
                app.guard(item, url, title, contentId) { onAllowed(); player.returnScreen.value = DesktopScreen.SEARCH }
            }, movie, strings, db, playbackError, player.returnScreen, player.isLive, player.series, player.title, player.logo,
                player.startPositionMs, player.streamUrl, player.variants, player.variantIndex, currentScreen)
        }
    }
    val openSeries: (Map<String, Any?>) -> Unit = { app.openSeries(it, currentScreen) }
    // Channels carry the direct_url built for them in loadDesktopSearchLiveChannels.
    val playChannel: (Map<String, Any?>) -> Unit = { channel ->
        val url = channel["direct_url"]?.toString().orEmpty()
        val name = channel["name"]?.toString().orEmpty()
        app.guard(channel, url, name, "") { player.play(url, name, channel["stream_icon"]?.toString().orEmpty(), true, DesktopScreen.SEARCH, currentScreen) }
    }

    // While a person is chosen, their view replaces the whole search screen. Clearing
    // app.personBrowse brings the results back.
    val person = app.personBrowse.value
    if (person != null) {
        DesktopPersonBrowse(person, catalog, db, tmdb, parentalLocked, strings, artFallback, app.personBrowse, playMovie, openSeries)
        return
    }
    val secs = sections.value
    // Counts the cards across all sections; people in the rail are not counted.
    val total = secs.sumOf { it.second.size }
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(strings.searchScreenTitle, color = DesktopUiColors.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(strings.searchScreenSub, color = DesktopUiColors.textDim)
        OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), singleLine = true,
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = strings.search) })
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item { FilterChip(selectedGenre.value == null, { selectedGenre.value = null }, { Text(strings.allGenres) }) }
            // Choosing the selected genre again clears the genre filter.
            items(genres.value) { genre ->
                FilterChip(selectedGenre.value == genre, { selectedGenre.value = if (selectedGenre.value == genre) null else genre },
                    { Text(desktopGenreTurkish(genre)) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each key here is the filterType value that buildSearchSections receives, and each
            // key in the sort row is the sortBy value.
            listOf("all" to strings.filterAll, "movies" to strings.typeMovie, "series" to strings.typeSeries, "live" to strings.filterLive)
                .forEach { (type, label) -> FilterChip(filterType.value == type, { filterType.value = type }, { Text(label) }) }
            Spacer(Modifier.width(24.dp))
            listOf("relevance" to strings.sortRelevance, "rating" to strings.sortRatingLabel, "year" to strings.sortYearLabel,
                "name" to strings.sortNameLabel).forEach { (key, label) -> FilterChip(sortBy.value == key, { sortBy.value = key }, { Text(label) }) }
        }
        // Index 0 is the status row, 1 the people rail when shown, then each section's header and cards (SearchSectionCollector's layout).
        LazyVerticalGrid(GridCells.FixedSize(180.dp), Modifier.fillMaxSize(), gridState,
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Idle depends on the debounced query, so the start hint stays for the first 350 ms of
            // typing.
            fullRow {
                SearchStatus(strings, debouncedQuery.value.isBlank() && selectedGenre.value == null, total, showPeopleRail, searching.value,
                    app.homeCatalogLoading.value || app.homeCatalogError.value != null, playbackError.value)
            }
            if (showPeopleRail) fullRow { SearchPeopleRail(personHits.value, strings, artFallback) { app.personBrowse.value = it } }
            secs.forEach { (title, list) ->
                val first = list.first()
                // Live is checked first by identity, then series by a series_id key; anything else
                // counts as a movie.
                val kind = when {
                    first in live -> "live"
                    first.containsKey("series_id") -> "series"
                    else -> "movies"
                }
                fullRow { SearchSectionHeader(kind, title, list.size, strings) }
                items(list.size) { index ->
                    val item = list[index]
                    // Drawn again once the collector brings the card's gateway details, so its badge fills in.
                    key(DesktopTmdbOverrides.details(item)) {
                        // Live channels play at once, a series opens its details, and a movie
                        // opens its details rather than playing.
                        when (kind) {
                            "live" -> HomeChannelCard(item, strings, artFallback) { playChannel(item) }
                            "series" -> HomeMediaCard(item, strings, artFallback) { openSeries(item) }
                            else -> HomeMediaCard(item, strings, artFallback) { app.openMovie(item, currentScreen) }
                        }
                    }
                }
            }
        }
    }
}

/** One grid row across the whole width. */
private fun LazyGridScope.fullRow(content: @Composable () -> Unit) = item(span = { GridItemSpan(maxLineSpan) }) { content() }

/** The row above the results: how to start, that the catalogue is still loading, the result count or that nothing matched. */
@Composable
private fun SearchStatus(
    strings: AppStrings,
    idle: Boolean,
    total: Int,
    people: Boolean,
    searching: Boolean,
    catalogPending: Boolean,
    playbackError: String,
) {
    // The playback error and the pending-catalogue note appear above whichever state line follows.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (playbackError.isNotBlank()) Text(playbackError, color = DesktopUiColors.accent)
        if (catalogPending) Text(strings.catalogLoadingRetry, color = DesktopUiColors.textDim)
        // Idle is checked first. "No results" shows only when neither cards nor people were found;
        // otherwise the count shows.
        when {
            idle -> Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Filled.Search, contentDescription = null, tint = DesktopUiColors.textDim, modifier = Modifier.size(48.dp))
                Text(strings.startSearching, color = DesktopUiColors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(strings.searchEmptyHint, color = DesktopUiColors.textDim, textAlign = TextAlign.Center)
            }
            total == 0 && !people -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // While alternatives are still loading, a spinner replaces the no-results icon,
                // since matches may still arrive.
                if (searching) CircularProgressIndicator(Modifier.size(20.dp), color = DesktopUiColors.accent, strokeWidth = 2.dp)
                else Icon(Icons.Filled.SearchOff, contentDescription = strings.noResultsFound, tint = DesktopUiColors.textDim)
                Text(strings.noResultsSub, color = DesktopUiColors.textDim)
            }
            else -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(strings.resultsCountFmt.format(total), color = DesktopUiColors.text, fontWeight = FontWeight.SemiBold)
                if (searching) CircularProgressIndicator(Modifier.size(16.dp), color = DesktopUiColors.accent, strokeWidth = 2.dp)
            }
        }
    }
}

/** The people the gateway found for the query; a director opens the titles they directed, anyone else their filmography. */
@Composable
private fun SearchPeopleRail(
    people: List<DesktopTmdbClient.PersonHit>,
    strings: AppStrings,
    artFallback: Painter,
    onOpen: (Pair<String, Boolean>) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(strings.peopleLabel, color = DesktopUiColors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            items(people) { hit ->
                val director = hit.department == "Directing"
                // The pair is the name and the director flag, which DesktopPersonBrowse takes as
                // its person.
                Column(Modifier.width(104.dp).clickable { onOpen(hit.name to director) }, horizontalAlignment = Alignment.CenterHorizontally) {
                    AsyncImage(model = hit.photoUrl, contentDescription = hit.name, placeholder = artFallback, error = artFallback,
                        fallback = artFallback, contentScale = ContentScale.Crop, modifier = Modifier.size(72.dp).clip(CircleShape))
                    Text(hit.name, color = DesktopUiColors.text, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 2)
                    Text(if (director) strings.directorWord else strings.actorLabel, color = DesktopUiColors.textDim, fontSize = 11.sp)
                }
            }
        }
    }
}

/** A section's heading: its icon, its title (the kind's label where the title is empty) and how many it holds. */
@Composable
private fun SearchSectionHeader(kind: String, title: String, count: Int, strings: AppStrings) {
    // The kind sets the icon and the label that stands in for an empty section title.
    val (icon, label) = when (kind) {
        "live" -> Icons.Filled.Tv to strings.filterLive
        "series" -> Icons.Filled.VideoLibrary to strings.typeSeries
        else -> Icons.Filled.Movie to strings.typeMovie
    }
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, contentDescription = title.ifBlank { label }, tint = DesktopUiColors.accent, modifier = Modifier.size(22.dp))
        Text(title.ifBlank { label }, color = DesktopUiColors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(strings.resultsCountFmt.format(count), color = DesktopUiColors.textDim)
    }
}

/**
 * The person view: [person]'s titles (name, director-only) from buildPersonBrowseItems, those the
 * source carries first and clickable (a movie plays, a series opens), the rest marked as not in
 * the catalogue. Back closes it.
 */
@Composable
internal fun DesktopPersonBrowse(
    person: Pair<String, Boolean>,
    catalog: Pair<List<Map<String, Any?>>, List<Map<String, Any?>>>,
    db: DesktopDatabase,
    tmdb: DesktopTmdbClient,
    parentalLocked: Boolean,
    strings: AppStrings,
    artFallback: Painter,
    personBrowse: MutableState<Pair<String, Boolean>?>,
    onPlayMovie: (Map<String, Any?>) -> Unit,
    onOpenSeries: (Map<String, Any?>) -> Unit,
) {
    // The flag chooses between the titles directed and the whole filmography, and also sets the
    // heading's format.
    val (name, directorOnly) = person
    // null means still loading. Keyed by person, so choosing another person shows the loading
    // indicator again.
    val items = remember(person) { mutableStateOf<List<DesktopBrowseItem>?>(null) }
    // Rebuilds off the UI thread for a new person, a catalogue change or a change of the lock.
    LaunchedEffect(person, catalog, parentalLocked) {
        items.value = withContext(Dispatchers.IO) {
            buildPersonBrowseItems(catalog, db, name, directorOnly, tmdb, parentalLocked, strings, onPlayMovie, onOpenSeries, personBrowse)
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clearing personBrowse makes the search screen draw its results again.
            IconButton(onClick = { personBrowse.value = null }) { Icon(Icons.Filled.ArrowBack, contentDescription = strings.back, tint = DesktopUiColors.text) }
            Text((if (directorOnly) strings.personDirectedFmt else strings.personFilmographyFmt).format(name), color = DesktopUiColors.text,
                fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        val list = items.value
        when {
            list == null -> LoadingIndicator()
            list.isEmpty() -> Text(strings.personNoResults, color = DesktopUiColors.textDim)
            else -> {
                // The cell renderer is remembered per list, so it is rebuilt only when the items
                // change.
                val cell = remember(list) { DesktopBrowseItemCell(list, artFallback) }
                LazyVerticalGrid(GridCells.Adaptive(170.dp), Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(list.size) { index -> cell(this, index) }
                }
            }
        }
    }
}
