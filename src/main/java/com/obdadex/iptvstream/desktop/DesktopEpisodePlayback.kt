/*
 * Holds what is needed to play one series episode, with an optional logo.
 */
package com.obdadex.iptvstream.desktop

data class DesktopEpisodePlayback(
    val id: String,
    val title: String,
    val url: String,
    val season: String,
    val episodeNumber: Int,
    val logo: String = ""
)
