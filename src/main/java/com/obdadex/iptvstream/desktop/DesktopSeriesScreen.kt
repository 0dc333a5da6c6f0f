/*
 * The SERIES screen: the active source's series categories and genres on the left and the series
 * they select (VisibleSeriesLoader) in a grid in the chosen order; a series opens its seasons and
 * episodes, and an episode plays through playSeriesEpisode with the whole series queued in the
 * player. Entries that carry their own link play at once. Another screen hands it a series to open
 * through the app state.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obdadex.iptvstream.desktop.components.ErrorRetry
import com.obdadex.iptvstream.desktop.components.LoadingIndicator
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.series.normalizeEpisodesBySeason
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen keeps its state in remembered MutableStates that the IO loaders fill in. The
 * catalogue effect reruns when sourceRev changes or reload is bumped, and the grid list is rebuilt
 * off the main thread whenever the catalogue, a filter or the sort changes. While selectedSeries
 * is set, only the details view is drawn. The unchecked casts let seriesState and the handed-over
 * series be read as maps with non-null values.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun DesktopSeriesScreen(
    db: DesktopDatabase,
    strings: AppStrings,
    sourceRev: Int,
    player: DesktopPlayerState,
    currentScreen: MutableState<DesktopScreen>,
    app: DesktopAppState,
) {
    val scope = rememberCoroutineScope()
    // Filled by loadDesktopSeriesCatalog. The details view fetches series info from the provider
    // only when this list holds at least three entries.
    val credentials = remember { mutableStateOf(emptyList<String>()) }
    val categories = remember { mutableStateOf(emptyList<Map<String, Any?>>()) }
    val seriesList = remember { mutableStateOf(emptyList<Map<String, Any?>>()) }
    val loading = remember { mutableStateOf(true) }
    val noSource = remember { mutableStateOf(false) }
    val catalogError = remember { mutableStateOf<String?>(null) }
    // A counter rather than a flag. ErrorRetry increments it, and each new value restarts the
    // catalogue effect that is keyed on it.
    val reload = remember { mutableStateOf(0) }
    // Holds a normalized Xtream category id, compared against normalizeXtreamId of each category
    // row; null means no category filter.
    val selectedCat = remember { mutableStateOf<String?>(null) }
    val selectedGenre = remember { mutableStateOf<String?>(null) }
    val sortOrder = remember { mutableStateOf(DesktopMediaSort.TITLE_AZ) }
    val genres = remember { mutableStateOf(emptyList<String>()) }
    val genreRows = remember { mutableStateOf(emptyList<DesktopDatabase.GenreIndexRow>()) }
    // The series loaders read the catalogue through this same state.
    val seriesState = seriesList as MutableState<List<Map<String, Any>>>
    val selectedSeries = remember { mutableStateOf<Map<String, Any>?>(null) }
    // Keyed on sourceRev, so the parental setting is read again only when the source changes, not
    // on every recomposition.
    val parentalLocked = remember(sourceRev) { desktopParentalEnabled(db) }
    val artFallback = rememberDesktopArtFallback()

    // The order inside matters: the catalogue is loaded first so that seriesList is filled before
    // the rating enricher and the genre loader read it. loading and catalogError are set here and
    // also handed to the catalogue loader.
    LaunchedEffect(sourceRev, reload.value) {
        loading.value = true
        catalogError.value = null
        withContext(Dispatchers.IO) {
            noSource.value = db.getActivePlaylistSource() == null
            loadDesktopSeriesCatalog(db, strings, credentials, categories, seriesList, loading, catalogError)
            // The enricher gets the catalogue as it stands after the load; grid cards pick up its
            // results through DesktopRatingEnricher.version.
            DesktopRatingEnricher.start(db, DesktopTmdbClient.fromEnvironment(db), seriesList.value)
            genres.value = loadSeriesGenres(db, seriesState)
        }
    }
    // Reruns on every genre change, including a change back to null, so genreRows always matches
    // the current selection.
    LaunchedEffect(selectedGenre.value) { genreRows.value = loadSelectedGenreRows(db, selectedGenre.value) }

    // An episode with its queue opens the player, which returns here.
    val onPlayEpisode: (DesktopEpisodePlayback, List<DesktopEpisodePlayback>, Boolean, Map<String, Any>) -> Unit = { ep, queue, _, series ->
        player.episodeQueue.value = queue
        player.episodeIndex.intValue = queue.indexOf(ep).coerceAtLeast(0)
        player.season.value = ep.season
        player.play(ep.url, ep.title, ep.logo, false, DesktopScreen.SERIES, currentScreen, series)
    }
    // A series episode by its place in the queue: playSeriesEpisode builds the queue and fills the player.
    val playFromSeries: (Map<String, Any>, Int) -> Unit = { series, index ->
        scope.launch {
            // The index is set before the call, and streamUrl is emptied. Afterwards, a non-empty
            // streamUrl is the only sign that playSeriesEpisode found a stream.
            player.episodeIndex.intValue = index
            player.streamUrl.value = ""
            playSeriesEpisode(series, 0, db, player.episodeIndex, player.episodeQueue, player.series, player.season,
                player.title, player.logo, player.variantIndex, player.startPositionMs, player.streamUrl)
            // If no URL was produced, the screen stays on SERIES. Otherwise the player is marked
            // not live, its variants are cleared, and it will return here.
            if (player.streamUrl.value.isNotEmpty()) {
                player.isLive.value = false
                player.variants.value = emptyList()
                player.returnScreen.value = DesktopScreen.SERIES
                currentScreen.value = DesktopScreen.PLAYER
            }
        }
    }
    // A series handed over by another screen opens as its card does, once the source's episodes
    // can be read.
    LaunchedEffect(loading.value, app.pendingSeries.value) {
        // Returns early while loading or when nothing is pending; otherwise the pending value is
        // read as a series map.
        val handed = app.pendingSeries.value?.takeIf { !loading.value } as Map<String, Any>? ?: return@LaunchedEffect
        // Cleared before opening, so the handed-over series opens once and is not reopened when
        // loading changes later.
        app.pendingSeries.value = null
        OpenSeriesAction(handed, cleanMediaTitle(handed["name"]?.toString().orEmpty()), desktopMediaImage(handed), onPlayEpisode, selectedSeries)()
    }

    // Computed only under the parental lock. The ids in this set are dropped from the category
    // column and also passed to VisibleSeriesLoader.
    val restrictedIds = if (parentalLocked) DesktopParentalControl.restrictedCategoryIds(categories.value) else emptySet()
    val visibleCategories = categories.value.filter { UrlNormalizer.normalizeXtreamId(it["category_id"]) !in restrictedIds }
    // Looked up among visible categories only, so a selected category that has since become
    // restricted gives a null name.
    val catName = visibleCategories.firstOrNull { UrlNormalizer.normalizeXtreamId(it["category_id"]) == selectedCat.value }
        ?.get("category_name")?.toString()
    // The category ids tied to the selected genre among the visible categories, as computed by
    // desktopGenreCategoryIds. They are a key of the list below and are passed to
    // VisibleSeriesLoader.
    val genreCatIds = desktopGenreCategoryIds(visibleCategories, selectedGenre.value)
    // Null until the first list is built; kept while a series' details are open.
    val shown = produceState<List<Map<String, Any>>?>(null, seriesList.value, selectedCat.value, catName, restrictedIds,
        selectedGenre.value, genreCatIds, genreRows.value, sortOrder.value) {
        // produceState restarts this producer whenever any of its keys change. Running on
        // Dispatchers.Default keeps filtering and sorting the whole catalogue off the UI thread.
        value = withContext(Dispatchers.Default) {
            VisibleSeriesLoader(seriesState, catName, selectedCat, parentalLocked, restrictedIds, genreCatIds, genreRows.value,
                selectedGenre, sortOrder).load()
        }
    }.value

    // This early return skips the grid entirely. Closing the details sets selectedSeries back to
    // null, and the grid reappears with the list it already had.
    val series = selectedSeries.value
    if (series != null) {
        SeriesDetails(series, db, credentials, strings, artFallback, { selectedSeries.value = null },
            { name, directorOnly -> app.openPerson(name, directorOnly, currentScreen) }) { playFromSeries(series, it) }
        return
    }
    Row(Modifier.fillMaxSize()) {
        // The fixed-width filter column: the all entry, the visible categories, then the genres
        // that have series.
        LazyColumn(Modifier.width(240.dp).fillMaxHeight().background(DesktopUiColors.chrome)) {
            item {
                // The all entry is highlighted only when neither a category nor a genre is
                // selected.
                val all = selectedCat.value == null && selectedGenre.value == null
                FilterEntry(all, strings.allCategories, onClick = categorySelectAction(null, selectedCat, selectedGenre))
            }
            items(visibleCategories) { cat ->
                val id = UrlNormalizer.normalizeXtreamId(cat["category_id"])
                FilterEntry(selectedCat.value == id, cat["category_name"]?.toString().orEmpty(),
                    onClick = categorySelectAction(id, selectedCat, selectedGenre))
            }
            // The divider appears only when there are genre entries below it.
            if (genres.value.isNotEmpty()) item { HorizontalDivider(color = DesktopUiColors.outline) }
            items(genres.value) { genre ->
                val isSelected = selectedGenre.value == genre
                // Only the label is passed through desktopGenreTurkish; selection still compares
                // the raw genre string.
                FilterEntry(isSelected, desktopGenreTurkish(genre), onClick = genreToggleAction(isSelected, genre, selectedGenre, selectedCat))
            }
        }
        Column(Modifier.fillMaxSize()) {
            DesktopMediaSortChips(sortOrder, strings)
            Box(Modifier.fillMaxSize()) {
                val error = catalogError.value
                // Order of the cases: loading, or no list yet, comes first, then a missing source,
                // then an error, then an empty list. So the no-source prompt shows only after
                // loading ends, and an error shows only when a source exists.
                when {
                    loading.value || shown == null -> LoadingIndicator()
                    noSource.value -> DesktopNoSourceState(strings) { currentScreen.value = DesktopScreen.ADD_SOURCE }
                    // Retry bumps reload, which restarts the catalogue effect.
                    error != null -> ErrorRetry(error, { reload.value++ })
                    shown.isEmpty() -> Text(strings.noSeriesFound, color = DesktopUiColors.textDim, modifier = Modifier.align(Alignment.Center))
                    else -> LazyVerticalGrid(GridCells.Adaptive(170.dp), Modifier.fillMaxSize().padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(shown.size) { index ->
                            val item = shown[index]
                            val name = cleanMediaTitle(item["name"]?.toString().orEmpty())
                            val poster = desktopMediaImage(item)
                            // Read again as ratings arrive, so the badge fills in.
                            val rating = remember(item, DesktopRatingEnricher.version) { desktopEffectiveRating(item) }
                                ?.let { String.format(Locale.US, "%.1f", it) }.orEmpty()
                            // The card height is fixed, so cards line up in rows of the adaptive
                            // grid.
                            Card(
                                modifier = Modifier.fillMaxWidth().height(290.dp)
                                    .clickable(onClick = OpenSeriesAction(item, name, poster, onPlayEpisode, selectedSeries)),
                                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                            ) { SeriesCardContent(poster, name, artFallback, rating, desktopEffectiveYear(item), item, strings) }
                        }
                    }
                }
            }
        }
    }
}

/** The genre entries of the column: the suggested genres that have series of this source. */
internal suspend fun loadSeriesGenres(db: DesktopDatabase, seriesList: MutableState<List<Map<String, Any>>>): List<String> =
    loadGenreSuggestions(db, seriesList.value).filter { GenreSeriesLoader(db, it, seriesList).load().isNotEmpty() }

/**
 * A series' cover, name, year, genres and overview, its certification, runtime, director and cast,
 * its season choice and the chosen season's episodes; the gateway's metadata wins over the provider's.
 */
@Composable
private fun SeriesDetails(
    series: Map<String, Any>,
    db: DesktopDatabase,
    credentials: MutableState<List<String>>,
    strings: AppStrings,
    artFallback: Painter,
    onClose: () -> Unit,
    onPerson: (String, Boolean) -> Unit,
    onPlay: (Int) -> Unit,
) {
    // A null queue means the episodes are still loading. Every state here is keyed on series, so
    // opening a different series starts fresh.
    val queue = remember(series) { mutableStateOf<List<DesktopEpisodePlayback>?>(null) }
    val plot = remember(series) { mutableStateOf("") }
    val season = remember(series) { mutableStateOf<String?>(null) }
    val cover = desktopMediaImage(series)
    // Keyed on db only, so the same client is reused across series.
    val tmdb = remember(db) { DesktopTmdbClient.fromEnvironment(db) }
    val meta = remember(series) { mutableStateOf<DesktopTmdbClient.TmdbDetails?>(null) }
    // The episode rows' watched marks and progress, read again after a mark is toggled.
    val scope = rememberCoroutineScope()
    // shownSeries is handed, with rawEpisodes, marks and marksRevision, to each episode card.
    val shownSeries = remember(series) { mutableStateOf<Map<String, Any?>?>(series) }
    val rawEpisodes = remember(series) { mutableStateOf(emptyMap<String, Map<String, Any?>>()) }
    val marksRevision = remember(series) { mutableIntStateOf(0) }
    val marks = remember(series) { mutableStateOf(DesktopEpisodeMarks()) }
    LaunchedEffect(series, marksRevision.intValue) { marks.value = withContext(Dispatchers.IO) { loadDesktopEpisodeMarks(db) } }
    // The gateway metadata is loaded once per series on IO. Until it arrives, the provider's year,
    // genre and plot are shown.
    LaunchedEffect(series) { meta.value = withContext(Dispatchers.IO) { loadSeriesMetadata(db, tmdb, series) } }
    LaunchedEffect(series) {
        withContext(Dispatchers.IO) {
            // Episodes embedded in the entry skip the network fetch, and so does having fewer than
            // three credentials. A failed fetch becomes an empty map, which leaves the plot empty
            // and passes null episodes to normalizeEpisodesBySeason.
            val embedded = series["vod_episodes"] as? List<*>
            val info = if (embedded != null || credentials.value.size < 3) emptyMap()
            else runCatching { fetchXtreamSeriesInfo(UrlNormalizer.normalizeXtreamId(series["series_id"]), credentials) }.getOrDefault(emptyMap())
            plot.value = (info["info"] as? Map<*, *>)?.get("plot")?.toString().orEmpty()
            // An embedded episode without season_num counts as season "1". For example, entries
            // with season_num 2, 2 and none become {"2": two entries, "1": one entry}.
            val bySeason = embedded?.groupBy { (it as Map<*, *>)["season_num"]?.toString() ?: "1" }
                ?: normalizeEpisodesBySeason(info["episodes"])
            // Indexes every episode map by its normalized id for the episode cards; if two
            // episodes share an id, associateBy keeps the last one.
            rawEpisodes.value = bySeason.values.flatMap { it as? List<*> ?: emptyList() }.filterIsInstance<Map<String, Any?>>()
                .associateBy { UrlNormalizer.normalizeXtreamId(it["id"]) }
            queue.value = buildDesktopEpisodeQueue(bySeason, credentials.value, cover, series["name"]?.toString().orEmpty())
            // The season chooser starts on the first queued episode's season. An empty queue
            // leaves it null, so no episode rows are shown.
            season.value = queue.value?.firstOrNull()?.season
        }
    }
    val episodes = queue.value
    val gateway = meta.value
    // For each of year and genres, the gateway value wins only when not blank. Blank entries are
    // dropped so the joined line has no empty parts, for example "2019 • Drama".
    val facts = listOf(
        gateway?.year?.takeIf { it.isNotBlank() } ?: desktopEffectiveYear(series),
        gateway?.genres?.takeIf { it.isNotBlank() } ?: series["genre"]?.toString().orEmpty(),
    ).filter { it.isNotBlank() }
    // Falls back to the provider plot, which stays empty until the series info arrives.
    val overview = gateway?.overview?.takeIf { it.isNotBlank() } ?: plot.value
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            AsyncImage(model = cover, contentDescription = null, placeholder = artFallback, error = artFallback, fallback = artFallback,
                contentScale = ContentScale.Crop, modifier = Modifier.width(160.dp).height(240.dp).clip(RoundedCornerShape(12.dp)))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.ArrowBack, contentDescription = strings.back, tint = DesktopUiColors.text) }
                Text(cleanMediaTitle(series["name"]?.toString().orEmpty()), color = DesktopUiColors.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                if (facts.isNotEmpty()) Text(facts.joinToString(" • "), color = DesktopUiColors.textDim)
                if (overview.isNotBlank()) Text(overview, color = DesktopUiColors.textDim)
                DetailsFavoriteButton(db, strings, series, series = true)
                gateway?.let { TitleMetadataCredits(it, tmdb, strings, artFallback, onPerson) }
            }
        }
        // Returning from the Column skips the season chips and the episode list until the queue is
        // built.
        if (episodes == null) {
            LoadingIndicator()
            return@Column
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per distinct season, in the order seasons first appear in the queue.
            items(episodes.map { it.season }.distinct()) { s ->
                FilterChip(selected = season.value == s, onClick = { season.value = s }, label = { Text(strings.seasonLabelFmt.format(s)) })
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // withIndex is applied before filtering, so index is the position in the whole queue
            // that playFromSeries stores as episodeIndex. Filtering first would give the position
            // within the season instead.
            items(episodes.withIndex().filter { it.value.season == season.value }) { (index, ep) ->
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(DesktopUiColors.card).clickable { onPlay(index) }) {
                    // desktopEpisodeCard returns a Column-scoped block, which is invoked here with
                    // this Column as its receiver.
                    desktopEpisodeCard(ep, shownSeries, rawEpisodes.value, marks.value, strings, db, scope, artFallback, marksRevision)(this)
                }
            }
        }
    }
}
