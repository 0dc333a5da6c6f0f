/*
 * Reports a successful channel import by filling the message with the channel count, setting
 * success and ending loading.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.remote.DesktopM3uChannel
import com.obdadex.iptvstream.desktop.util.AppStrings

@Suppress("LongParameterList")
internal fun showChannelsAdded(
    strings: AppStrings,
    channels: List<DesktopM3uChannel>,
    onSaved: (String) -> Unit,
    savedName: String,
    message: MutableState<String>,
    addSuccess: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    // Only the count is shown: for example, a list of 12 channels formats the template with 12.
    message.value = strings.channelsAddedFmt.format(channels.size)
    addSuccess.value = true
    isLoading.value = false
    // Runs last, after every state is set.
    onSaved(savedName)
}
