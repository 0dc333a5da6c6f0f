package com.obdadex.iptvstream.desktop.player

import kotlin.collections.emptyList

import kotlin.Pair

/**
 * Audio and subtitle tracks shown in the player drawer, with the selected
 * track ids (-1 when none is selected).
 */
data class DesktopDrawerTrackSnapshot(
    val audioTracks: List<Pair<Int, String>> = emptyList(),
    val selectedAudioId: Int = -1,
    val subtitleTracks: List<Pair<Int, String>> = emptyList(),
    val selectedSubtitleId: Int = -1,
)
