/*
 * Reports an unusable link with a fixed string, since there is no exception to describe, then
 * clears the success and loading flags.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.util.AppStrings

internal fun showInvalidLink(
    strings: AppStrings,
    message: MutableState<String>,
    addSuccess: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    message.value = strings.invalidLink
    addSuccess.value = false
    isLoading.value = false
}
