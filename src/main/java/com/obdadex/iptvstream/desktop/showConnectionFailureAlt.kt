/*
 * Same failure reporting as showConnectionFailure: the error text goes into the message, then the
 * success and loading flags are cleared.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.util.AppStrings

/**
 * Silences the long-parameter-list rule, since each state is passed separately.
 */
@Suppress("LongParameterList")
private fun showConnectionFailureAlt(
    strings: AppStrings,
    error: Throwable,
    message: MutableState<String>,
    addSuccess: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    message.value = strings.connectionFailedFmt.format(error.message)
    addSuccess.value = false
    isLoading.value = false
}
