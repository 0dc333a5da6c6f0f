/*
 * Reports a generic exception by prefixing its message with the error label, then clears the
 * success and loading flags so the caller leaves its busy state.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.util.AppStrings

@Suppress("LongParameterList")
private fun showErrorMessage(
    strings: AppStrings,
    e: Exception,
    message: MutableState<String>,
    addSuccess: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    message.value = "${strings.errorLabel}: ${e.message}"
    addSuccess.value = false
    isLoading.value = false
}
