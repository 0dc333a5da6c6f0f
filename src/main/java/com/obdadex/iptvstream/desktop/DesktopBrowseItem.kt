package com.obdadex.iptvstream.desktop

// One card in a browse list. onClick may be null.
data class DesktopBrowseItem(
    val title: String,
    val poster: String,
    val year: String,
    val rating: String,
    val note: String = "",
    val onClick: (() -> Unit)?
)
