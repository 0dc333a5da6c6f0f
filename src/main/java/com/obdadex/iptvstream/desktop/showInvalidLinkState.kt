/*
 * Puts the form into its rejected-link state: it shows the invalid-link message, clears the
 * success flag and stops loading.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.util.AppStrings

fun showInvalidLinkState(
    strings: AppStrings,
    message: MutableState<String>,
    addSuccess: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    message.value = strings.invalidLink
    addSuccess.value = false
    isLoading.value = false
}
