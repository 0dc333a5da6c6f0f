/*
 * The MOVIES screen: the active source's movie categories and genres on the left, the movies they
 * select in a grid in the chosen order, and the chosen movie's details, whose play button starts
 * it through startMoviePlayback. Another screen hands it a movie to open through the app state.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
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
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import com.obdadex.iptvstream.desktop.util.MediaUtils.formatPlaybackTime
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Either the chosen movie's details fill the whole screen, or the two-pane browser shows; opening
 * details returns before the browser is built, so the grid's state is kept in memory but nothing
 * of it is drawn.
 */
@Composable
internal fun DesktopMoviesScreen(
    db: DesktopDatabase,
    strings: AppStrings,
    sourceRev: Int,
    player: DesktopPlayerState,
    currentScreen: MutableState<DesktopScreen>,
    app: DesktopAppState,
) {
    val scope = rememberCoroutineScope()
    // Filled by loadDesktopCatalog and read by MovieDetails, which asks for the provider's VOD
    // info only when this holds at least three entries.
    val credentials = remember { mutableStateOf<List<String>?>(null) }
    val categories = remember { mutableStateOf(emptyList<Map<String, Any?>>()) }
    val movies = remember { mutableStateOf(emptyList<Map<String, Any?>>()) }
    val catalogError = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val noSource = remember { mutableStateOf(false) }
    // A counter used only as a key: ErrorRetry bumps it, which restarts the loading effect below
    // without a change of source.
    val reload = remember { mutableStateOf(0) }
    val selectedCatId = remember { mutableStateOf<String?>(null) }
    val selectedGenre = remember { mutableStateOf<String?>(null) }
    val selectedMovie = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val sortOrder = remember { mutableStateOf(DesktopMediaSort.TITLE_AZ) }
    val genres = remember { mutableStateOf(emptyList<String>()) }
    val genreRows = remember { mutableStateOf(emptyList<DesktopDatabase.GenreIndexRow>()) }
    val playbackError = remember { mutableStateOf("") }
    // Keyed on sourceRev, so the parental setting is read again only when the source revision
    // changes, not on every recomposition.
    val parentalLocked = remember(sourceRev) { desktopParentalEnabled(db) }
    val artFallback = rememberDesktopArtFallback()

    // Runs again on a new source or a retry; Compose cancels a run still in progress when either
    // key changes.
    LaunchedEffect(sourceRev, reload.value) {
        loading.value = true
        catalogError.value = null
        withContext(Dispatchers.IO) {
            // Set before the catalog loads, and checked ahead of catalogError in the grid's state
            // choice, so a missing source shows the add-source prompt rather than an error.
            noSource.value = db.getActivePlaylistSource() == null
            loadDesktopCatalog(db, strings, credentials, categories, movies, catalogError)
            // Given the movies just loaded; its version is a key of the grid's cell below, so
            // ratings that arrive later redraw the cards.
            DesktopRatingEnricher.start(db, DesktopTmdbClient.fromEnvironment(db), movies.value)
            val raw = mutableStateOf(loadGenreSuggestions(db, movies.value))
            // The raw suggestions and the genre index are wrapped in fresh states only to fit the
            // filter's parameters; what load() returns becomes the genre column.
            genres.value = DesktopMovieGenreFilter(emptyList(), movies, raw, db, mutableStateOf(loadMovieGenreIndex(db))).load()
        }
        // Clearing loading here is what lets a pending movie from another screen open.
        loading.value = false
    }
    // A movie handed over by another screen opens once the source's details can be read.
    LaunchedEffect(loading.value, app.pendingMovie.value) {
        // The pending movie is taken and then cleared, so it opens once and not again on the next
        // load.
        if (!loading.value) app.pendingMovie.value?.let { selectedMovie.value = it; app.pendingMovie.value = null }
    }
    // Choosing no genre gives an empty list without a database call.
    LaunchedEffect(selectedGenre.value) { genreRows.value = loadSelectedGenreRows(db, selectedGenre.value) }

    // Computed only while the parental lock is on; with it off no category is hidden and no movie
    // is filtered by category.
    val restrictedIds = if (parentalLocked) DesktopParentalControl.restrictedCategoryIds(categories.value) else emptySet()
    // Both sides go through normalizeXtreamId, the same form used for selectedCatId, so the
    // comparisons in this screen agree.
    val visibleCategories = categories.value.filter { UrlNormalizer.normalizeXtreamId(it["category_id"]) !in restrictedIds }
    // Null when nothing is chosen or the chosen category is hidden by the parental lock.
    val catName = visibleCategories.firstOrNull { UrlNormalizer.normalizeXtreamId(it["category_id"]) == selectedCatId.value }
        ?.get("category_name")?.toString()
    val genreCatIds = desktopGenreCategoryIds(visibleCategories, selectedGenre.value)
    // Filtering and sorting run again only when one of these keys changes, not on every
    // recomposition.
    val shown = remember(movies.value, selectedCatId.value, catName, restrictedIds, selectedGenre.value, genreRows.value, sortOrder.value) {
        filteredMovies(movies.value, selectedCatId.value, catName, parentalLocked, restrictedIds, selectedGenre.value,
            genreCatIds, genreRows.value, sortOrder.value)
    }
    val movie = selectedMovie.value
    // The details view replaces the browser completely; its close sets selectedMovie to null,
    // which brings the grid back.
    if (movie != null) {
        MovieDetails(movie, db, strings, credentials, artFallback, onClose = { selectedMovie.value = null },
            onPerson = { name, directorOnly -> app.openPerson(name, directorOnly, currentScreen) }) {
            // An M3U movie carries its own link; an Xtream one gets its link from the source. Back
            // from the player returns here.
            val direct = movie["direct_url"]?.toString().orEmpty()
            // A blank or missing direct_url sends the movie down the Xtream path below.
            if (direct.isNotBlank()) {
                player.play(direct, cleanMediaTitle(movie["name"]?.toString().orEmpty()), desktopMediaImage(movie), false,
                    DesktopScreen.MOVIES, currentScreen)
            } else scope.launch {
                // The first argument is a gate: startMoviePlayback hands it the item and an
                // onAllowed callback, and playback goes on only if the gate calls it; the other
                // three arguments are ignored here.
                startMoviePlayback(
                    { item, _, _, _, onAllowed ->
                        // A locked movie waits for the parental PIN.
                        val play = { onAllowed(); player.returnScreen.value = DesktopScreen.MOVIES }
                        // The return screen is set only after onAllowed, so a PIN prompt that is
                        // never answered leaves player.returnScreen untouched.
                        if (!parentalLocked || !desktopParentalItemLocked(item, restrictedIds)) play() else app.holdForParentalPin(play)
                    },
                    movie, strings, db, playbackError, player.returnScreen, player.isLive, player.series, player.title,
                    player.logo, player.startPositionMs, player.streamUrl, player.variants, player.variantIndex, currentScreen,
                )
            }
        }
        // Nothing below is built while a movie is open.
        return
    }

    Row(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.width(240.dp).fillMaxHeight().background(DesktopUiColors.chrome)) {
            item {
                // The "all" entry is highlighted only when neither a category nor a genre is
                // chosen, and its click clears both.
                val all = selectedCatId.value == null && selectedGenre.value == null
                MoviesFilterEntry(all, strings.allCategories) { selectedCatId.value = null; selectedGenre.value = null }
            }
            visibleCategories.forEach { cat ->
                val id = UrlNormalizer.normalizeXtreamId(cat["category_id"])
                item {
                    MoviesFilterEntry(selectedCatId.value == id, cat["category_name"]?.toString().orEmpty(),
                        DesktopMoviesCategoryClick(id, selectedCatId, selectedGenre))
                }
            }
            // The divider appears only when there is at least one genre to put below it.
            if (genres.value.isNotEmpty()) item { HorizontalDivider(color = DesktopUiColors.outline) }
            genres.value.forEach { genre ->
                item {
                    val isSelected = selectedGenre.value == genre
                    // The shown label goes through desktopGenreTurkish, but the selection keeps
                    // the genre string itself, the form that loadSelectedGenreRows and
                    // desktopGenreCategoryIds receive.
                    MoviesFilterEntry(isSelected, desktopGenreTurkish(genre), DesktopMoviesGenreClick(isSelected, genre, selectedGenre, selectedCatId))
                }
            }
        }
        Column(Modifier.fillMaxSize()) {
            DesktopMediaSortChips(sortOrder, strings)
            // A playback error is set while the details view is open, so it becomes visible here
            // once the user goes back to the grid.
            if (playbackError.value.isNotBlank()) {
                Text(playbackError.value, color = DesktopUiColors.accent, modifier = Modifier.padding(horizontal = 16.dp))
            }
            Box(Modifier.fillMaxSize()) {
                val error = catalogError.value
                // The branches are checked in order: loading, then no source, then a catalog
                // error, then an empty result; only the first that matches is drawn.
                when {
                    loading.value -> LoadingIndicator()
                    noSource.value -> DesktopNoSourceState(strings) { currentScreen.value = DesktopScreen.ADD_SOURCE }
                    // A retry bumps reload, which starts the loading effect again.
                    error != null -> ErrorRetry(error, { reload.value++ })
                    shown.isEmpty() -> Text(strings.noMoviesFound, color = DesktopUiColors.textDim, modifier = Modifier.align(Alignment.Center))
                    else -> {
                        // A new cell as ratings arrive, so the visible cards redraw their badges.
                        val cell = remember(shown, DesktopRatingEnricher.version) { MovieGridItem(shown, strings, selectedMovie, artFallback) }
                        // Adaptive columns fit as many 170dp cells as the width allows; for
                        // example, 976dp left after padding gives (976 + 12) / (170 + 12) = 5
                        // columns.
                        LazyVerticalGrid(GridCells.Adaptive(170.dp), Modifier.fillMaxSize().padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Each index is passed to the remembered cell function together with
                            // the grid's item scope.
                            items(shown.size) { index -> cell(this, index) }
                        }
                    }
                }
            }
        }
    }
}

/** The grid's order chips (name, rating, year), shared by MOVIES and SERIES. */
@Composable
internal fun DesktopMediaSortChips(sortOrder: MutableState<DesktopMediaSort>, strings: AppStrings) {
    // Selecting a chip writes sortOrder, which is one of the keys of the screen's filtered list,
    // so the grid is sorted again at once.
    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The order of this list is the order of the chips on screen.
        listOf(
            DesktopMediaSort.TITLE_AZ to strings.sortNameLabel,
            DesktopMediaSort.RATING to strings.sortRatingLabel,
            DesktopMediaSort.YEAR_NEWEST to strings.sortYearLabel,
        ).forEach { (order, label) ->
            FilterChip(selected = sortOrder.value == order, onClick = { sortOrder.value = order }, label = { Text(label) })
        }
    }
}

/** The metadata index's rows of the chosen genre; none when no genre is chosen or the lookup fails. */
internal suspend fun loadSelectedGenreRows(db: DesktopDatabase, genre: String?): List<DesktopDatabase.GenreIndexRow> =
    if (genre == null) emptyList()
    else withContext(Dispatchers.IO) { runCatching { db.findGenreIndexRows(genre) }.getOrDefault(emptyList()) }

/** Categories named after the chosen genre hold its titles whatever their own genre text says. */
internal fun desktopGenreCategoryIds(categories: List<Map<String, Any?>>, genre: String?): List<String> =
    genre?.let { g ->
        categories.filter { desktopGenreCanon(it["category_name"]?.toString().orEmpty()).equals(g, ignoreCase = true) }
            .map { UrlNormalizer.normalizeXtreamId(it["category_id"]) }
    }.orEmpty()

/** One entry of the category and genre column, highlighted when it is the chosen one. */
@Composable
private fun MoviesFilterEntry(selected: Boolean, label: String, onClick: () -> Unit) {
    // The chosen entry gets the card colour; the others stay transparent over the column's chrome.
    Box(Modifier.fillMaxWidth().background(if (selected) DesktopUiColors.card else Color.Transparent).clickable(onClick = onClick)) {
        DesktopMoviesCategoryLabel(selected, label)
    }
}

/**
 * A movie's poster, title, year, rating, genres and overview, with play (or resume) and back, then
 * its certification, runtime, director and cast; the gateway's metadata wins over the provider's.
 */
@Composable
private fun MovieDetails(
    movie: Map<String, Any?>,
    db: DesktopDatabase,
    strings: AppStrings,
    credentials: MutableState<List<String>?>,
    artFallback: Painter,
    onClose: () -> Unit,
    onPerson: (String, Boolean) -> Unit,
    onPlay: () -> Unit,
) {
    // Remembered per movie, so opening another movie starts from empty info and zero resume
    // instead of showing the previous one.
    val info = remember(movie) { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val resumeMs = remember(movie) { mutableStateOf(0L) }
    // One client per database, so it is not rebuilt on each recomposition.
    val tmdb = remember(db) { DesktopTmdbClient.fromEnvironment(db) }
    val meta = remember(movie) { mutableStateOf<DesktopTmdbClient.TmdbDetails?>(null) }
    // Null until loaded or when nothing is found; until then every fact falls back to the
    // provider's fields.
    LaunchedEffect(movie) { meta.value = withContext(Dispatchers.IO) { loadMovieMetadata(db, tmdb, movie) } }
    LaunchedEffect(movie) {
        withContext(Dispatchers.IO) {
            // The provider's VOD info is fetched only when credentials hold at least three
            // entries; otherwise info stays empty and the plot and genre come from the movie map
            // alone.
            credentials.value?.takeIf { it.size >= 3 }?.let { info.value = loadVodInfo(movie, mutableStateOf(it)) }
            // The direct link is used when present, otherwise the resolved VOD link; when neither
            // exists the resume position stays 0 and the button says play.
            val url = movie["direct_url"]?.toString()?.takeIf { it.isNotBlank() } ?: resolveVodUrl(db, movie)
            resumeMs.value = url?.let { desktopResumePosition(db, it) } ?: 0L
        }
    }
    // The provider nests its detail fields under "info"; a missing or non-map value gives null.
    val details = info.value["info"] as? Map<*, *>
    val gateway = meta.value
    // A zero or negative provider rating counts as none, so no rating fact is shown for it.
    val rating = desktopEffectiveRating(movie) ?: desktopMediaRating(movie).takeIf { it > 0 }
    // Year, rating and genre each prefer the gateway's value; blanks are dropped and the rest are
    // joined by " • ". The rating is formatted in the US locale, so 6.84 shows as "6.8" with a dot
    // in every UI language.
    val facts = listOf(
        gateway?.year?.takeIf { it.isNotBlank() } ?: desktopEffectiveYear(movie),
        rating?.let { String.format(Locale.US, "%.1f", it) }.orEmpty(),
        gateway?.genres?.takeIf { it.isNotBlank() } ?: (details?.get("genre") ?: movie["genre"])?.toString().orEmpty(),
    ).filter { it.isNotBlank() }
    Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        // The same fallback art covers loading, a failed load and a null image.
        AsyncImage(
            model = desktopMediaImage(movie), contentDescription = null, placeholder = artFallback, error = artFallback,
            fallback = artFallback, contentScale = ContentScale.Crop,
            modifier = Modifier.width(260.dp).height(390.dp).clip(RoundedCornerShape(12.dp)),
        )
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            IconButton(onClick = onClose) { Icon(Icons.Filled.ArrowBack, contentDescription = strings.back, tint = DesktopUiColors.text) }
            Text(cleanMediaTitle(movie["name"]?.toString().orEmpty()), color = DesktopUiColors.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            if (facts.isNotEmpty()) Text(facts.joinToString(" • "), color = DesktopUiColors.textDim)
            (gateway?.overview?.takeIf { it.isNotBlank() } ?: details?.get("plot")?.toString())?.takeIf { it.isNotBlank() }
                ?.let { Text(it, color = DesktopUiColors.text) }
            Button(onClick = onPlay) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(6.dp))
                // A positive resume position turns the label into resume plus the formatted time.
                Text(if (resumeMs.value > 0) "${strings.playerResume} ${formatPlaybackTime(resumeMs.value)}" else strings.playAction)
            }
            MovieDownloadButton(db, strings, movie)
            DetailsFavoriteButton(db, strings, movie, series = false)
            // Cast and director credits appear only when the gateway returned metadata.
            gateway?.let { TitleMetadataCredits(it, tmdb, strings, artFallback, onPerson) }
        }
    }
}
