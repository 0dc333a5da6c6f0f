/*
 * Lists every screen the desktop app can navigate to.
 */
package com.obdadex.iptvstream.desktop

enum class DesktopScreen { HOME, LIVE_TV, MULTIVIEW, MOVIES, SERIES, FAVORITES, SEARCH, HISTORY, DOWNLOADS, SETTINGS, ADD_SOURCE, PROFILES, ACCOUNT, PLAYER, AI_ASSISTANT }
