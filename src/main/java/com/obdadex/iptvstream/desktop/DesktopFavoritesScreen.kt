/*
 * The FAVORITES screen: the active profile's favourite live channels, movies and series, each a
 * LibraryEntryCard in its favourites mode; a channel plays and a movie or series opens its details
 * the way the other screens' entries do, and a removal goes locally and to the account. Also the
 * favourite button of the movie and series details, and what stars a title, locally and on the
 * account.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.obdadex.iptvstream.desktop.account.DesktopAccountBridge
import com.obdadex.iptvstream.desktop.components.LoadingIndicator
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Removes the favourite [url] locally, then on the account (which keeps its removal). */
internal fun removeFavoriteEverywhere(db: DesktopDatabase, url: String, title: String, logo: String) {
    db.removeFavorite(url)
    DesktopAccountBridge.pushFavoriteToggle(url, title, logo, false)
}

/** Stars or unstars [url] (kind live, video or series) and tells the account; the result is whether it is now a favourite. */
internal fun toggleFavoriteEverywhere(db: DesktopDatabase, url: String, type: String, title: String, logo: String): Result<Boolean> =
    toggleFavoriteResult(db, url, type, title, logo).onSuccess { DesktopAccountBridge.pushFavoriteToggle(url, title, logo, it) }

/** A series' favourite: its series://<id> link, name and cover; null without a series id. */
internal fun seriesFavorite(series: Map<String, Any?>): Triple<String, String, String>? {
    val id = UrlNormalizer.normalizeXtreamId(series["series_id"]).ifBlank { return null }
    return Triple("series://$id", cleanMediaTitle(series["name"]?.toString().orEmpty()), desktopMediaImage(series))
}

/**
 * The details' favourite button for a movie (its stream link, kind video) or a series (kind
 * series); it shows whether the title is a favourite and flips it.
 */
@Composable
internal fun DetailsFavoriteButton(db: DesktopDatabase, strings: AppStrings, item: Map<String, Any?>, series: Boolean) {
    val target = remember(item) { mutableStateOf<Triple<String, String, String>?>(null) }
    val favorite = remember(item) { mutableStateOf(false) }
    val note = remember(item) { mutableStateOf("") }
    LaunchedEffect(item) {
        withContext(Dispatchers.IO) {
            target.value = if (series) seriesFavorite(item)
            else movieDownloadUrl(db, item)?.let { Triple(it, cleanMediaTitle(item["name"]?.toString().orEmpty()), desktopMediaImage(item)) }
            target.value?.let { (url) -> isFavoriteResult(db, url).onSuccess { favorite.value = it }.onFailure { note.value = strings.favoriteReadFailed } }
        }
    }
    OutlinedButton(
        onClick = {
            target.value?.let { (url, title, logo) ->
                toggleFavoriteEverywhere(db, url, if (series) "series" else "video", title, logo)
                    .onSuccess { favorite.value = it; note.value = "" }.onFailure { note.value = strings.favoriteSaveFailed }
            }
        },
        enabled = target.value != null,
    ) {
        Icon(if (favorite.value) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text(if (favorite.value) strings.favoritedLabel else strings.addFavoriteLabel)
    }
    if (note.value.isNotBlank()) Text(note.value, color = DesktopUiColors.accent)
}

@Composable
internal fun DesktopFavoritesScreen(
    db: DesktopDatabase,
    strings: AppStrings,
    sourceRev: Int,
    app: DesktopAppState,
    player: DesktopPlayerState,
    currentScreen: MutableState<DesktopScreen>,
) {
    val scope = rememberCoroutineScope()
    val favorites = remember { mutableStateOf<List<Map<String, Any?>>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val revision = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf("") }
    val parentalLocked = remember(sourceRev) { desktopParentalEnabled(db) }
    val ways = remember(parentalLocked) { DesktopEntryWays(app, player, db, currentScreen, DesktopScreen.FAVORITES, parentalLocked) }
    val artFallback = rememberDesktopArtFallback()
    LaunchedEffect(sourceRev, revision.value) {
        favorites.value = withContext(Dispatchers.IO) { runCatching { db.getFavorites() }.getOrDefault(emptyList()) }
    }
    val all = favorites.value
    if (all == null) {
        LoadingIndicator()
        return
    }
    if (all.isEmpty()) {
        Box(Modifier.fillMaxSize()) { Text(strings.favoritesEmpty, color = DesktopUiColors.textDim, modifier = Modifier.align(Alignment.Center)) }
        return
    }
    // A series is opened by its id, the part of its series://<id> link after the scheme.
    val sections = listOf(
        Triple(Icons.Filled.Tv, strings.liveChannels, all.filter { it["type"] == "live" }),
        Triple(Icons.Filled.Movie, strings.movies, all.filter { it["type"] != "live" && it["type"] != "series" }),
        Triple(Icons.Filled.VideoLibrary, strings.series, all.filter { it["type"] == "series" }
            .map { it + ("contentId" to it["direct_url"]?.toString().orEmpty().removePrefix("series://")) }),
    ).filter { it.third.isNotEmpty() }
    LazyColumn(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (error.value.isNotBlank()) item { Text(error.value, color = DesktopUiColors.accent) }
        sections.forEach { (icon, label, entries) ->
            item { FavoritesHeading(icon, label) }
            items(entries, key = { it["direct_url"].toString() }) { entry ->
                @Suppress("UNCHECKED_CAST")
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = DesktopUiColors.card)) {
                    LibraryEntryCard(entry as Map<String, Any>, entry["type"] == "live", artFallback, false, ways::open, ways::open, scope, db,
                        strings, entry["type"] == "series", busy, revision, error)
                }
            }
        }
    }
}

/** A section's heading; the icon names it where its label is empty. */
@Composable
private fun FavoritesHeading(icon: ImageVector, label: String) {
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = label, tint = DesktopUiColors.text)
        if (label.isNotBlank()) {
            Spacer(Modifier.width(8.dp))
            Text(label, color = DesktopUiColors.text)
        }
    }
}
