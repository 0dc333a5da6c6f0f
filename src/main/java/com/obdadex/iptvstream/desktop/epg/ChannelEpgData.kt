package com.obdadex.iptvstream.desktop.epg

/**
 * Represents the combined EPG data for a single channel,
 * holding the currently-airing program and the upcoming ones.
 */
data class ChannelEpgData(
    val currentProgram: EpgProgram?,
    val upcomingPrograms: List<EpgProgram>
)
