/*
 * Reports a failed connection by writing to three Compose states owned by the caller.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.util.AppStrings

internal fun showConnectionFailure(
    strings: AppStrings,
    error: Throwable,
    message: MutableState<String>,
    addSuccess: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    // Fills the failure template with the throwable's own message text.
    message.value = strings.connectionFailedFmt.format(error.message)
    addSuccess.value = false
    isLoading.value = false
}
