/*
 * Reports a failed source switch by putting the error's message into the localized failure
 * template held in sourceMsg.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.util.AppStrings

internal fun showSourceFailure(
    strings: AppStrings,
    error: Throwable,
    sourceMsg: MutableState<String>
) {
    sourceMsg.value = strings.sourceUpdateFailedFmt.format(error.message)
}
