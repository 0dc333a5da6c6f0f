/*
 * Reports an authentication failure through the connection-failure template, using fixed auth text
 * in place of an exception message.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.util.AppStrings

internal fun showAuthFailed(
    strings: AppStrings,
    message: MutableState<String>,
    addSuccess: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    message.value = strings.connectionFailedFmt.format(strings.authFailed)
    addSuccess.value = false
    isLoading.value = false
}
