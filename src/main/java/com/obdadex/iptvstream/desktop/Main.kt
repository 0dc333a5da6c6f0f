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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.desktopAppStrings

fun main() {
    // The one database of the program; the Xtream client keeps its catalogue copies in it.
    val db = DesktopDatabase()
    DesktopXtreamClient.diskCache = DatabaseCatalogCache(db)
    desktopApplication(db)
}

private fun desktopApplication(db: DesktopDatabase) = application {
    val strings = desktopAppStrings()
    val activePlaylistId = remember { mutableStateOf("") }
    val activePlaylistName = remember { mutableStateOf("") }
    // Restores the active playlist and prunes old history once at start.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { loadActivePlaylist(db, activePlaylistId, activePlaylistName) }
    }
    Window(
        onCloseRequest = ::exitApplication,
        title = strings.appName,
        state = rememberWindowState(width = 1280.dp, height = 800.dp),
    ) {
        val currentScreen = remember { mutableStateOf(DesktopScreen.HOME) }
        DesktopMainContent(strings, currentScreen)
    }
}

/** The sidebar's entries: every screen but the player, which a play job opens. */
internal fun desktopSidebarScreens(): List<DesktopScreen> =
    DesktopScreen.entries.filter { it != DesktopScreen.PLAYER }

@Composable
private fun DesktopMainContent(strings: AppStrings, currentScreen: MutableState<DesktopScreen>) {
    val onNavigate: (DesktopScreen) -> Unit = { currentScreen.value = it }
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
                else -> Unit
            }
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

private fun sidebarLabel(strings: AppStrings, screen: DesktopScreen): String = when (screen) {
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

private fun sidebarIcon(screen: DesktopScreen): ImageVector = when (screen) {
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
