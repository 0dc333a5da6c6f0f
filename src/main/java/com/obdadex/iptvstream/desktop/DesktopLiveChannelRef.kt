/*
 * Describes one live channel: its name, stream URL, logo, number and category.
 */
package com.obdadex.iptvstream.desktop

data class DesktopLiveChannelRef(
    val name: String,
    val url: String,
    val logo: String,
    val num: Int = 0,
    val categoryId: String = "",
    val categoryName: String = "",
)
