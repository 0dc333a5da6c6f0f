package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.epg.DesktopEpgManager

// liveCredentials holds the server credentials; index 1 is the username, index 2 the password
suspend fun requestChannelEpgData(
    epgManager: DesktopEpgManager,
    base: String,
    sid: String,
    liveCredentials: MutableState<List<String>>
) = epgManager.getChannelEpg(base, liveCredentials.value[1], liveCredentials.value[2], sid)
