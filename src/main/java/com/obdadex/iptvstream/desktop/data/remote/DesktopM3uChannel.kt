/*
 * Holds one parsed playlist entry; optional fields default to empty or zero.
 */
package com.obdadex.iptvstream.desktop.data.remote

data class DesktopM3uChannel(
    val name: String,
    val group: String,
    val streamUrl: String,
    val epgId: String = "",
    val logo: String = "",
    val chno: Int = 0,
    val catchup: String = ""
)
