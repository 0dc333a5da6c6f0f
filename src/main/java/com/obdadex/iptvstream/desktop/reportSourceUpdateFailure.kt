/*
 * Ends a failed source update by clearing the busy flag and showing the failure format filled with
 * the error's message.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.util.AppStrings

internal fun reportSourceUpdateFailure(
    strings: AppStrings,
    error: Throwable,
    eBusy: MutableState<Boolean>,
    sourceMsg: MutableState<String>,
) {
    eBusy.value = false
    sourceMsg.value = String.format(strings.sourceUpdateFailedFmt, error.message)
}
