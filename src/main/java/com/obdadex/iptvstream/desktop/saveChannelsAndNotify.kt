/*
 * Reports a finished channel import: sets a formatted count message and the success flag, clears
 * loading, and finally passes the saved name to the caller's callback.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.data.remote.DesktopM3uChannel
import com.obdadex.iptvstream.desktop.util.AppStrings

internal suspend fun saveChannelsAndNotify(
    strings: AppStrings,
    channels: List<DesktopM3uChannel>,
    onSaved: (String) -> Unit,
    savedName: String,
    message: MutableState<String>,
    addSuccess: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
) {
    // The list size fills the format, so a 12-channel list formats with 12.
    message.value = strings.channelsAddedFmt.format(channels.size)
    addSuccess.value = true
    isLoading.value = false
    onSaved(savedName)
}
