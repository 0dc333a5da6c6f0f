/*
 * Immutable value holding a playlist source's type, URL, username and password.
 */
package com.obdadex.iptvstream.desktop.data.db

data class DesktopPlaylistSource(
    val type: String,
    val url: String,
    val username: String,
    val password: String,
)
