/*
 * Immutable profile record where settings is the only nullable field, and equality compares all
 * seven fields.
 */
package com.obdadex.iptvstream.desktop.data.db

data class DesktopProfile(
    val id: String,
    val name: String,
    val avatar: String,
    val isKids: Boolean,
    val settings: String?,
    val at: Long,
    val removed: Boolean,
)
