/*
 * Lists the five tabs the desktop player drawer can show.
 */
package com.obdadex.iptvstream.desktop.player

enum class DesktopPlayerDrawerTab {
    AUDIO_SUBS,
    SETTINGS,
    EPISODES,
    VARIANTS,
    CHANNELS,
}
