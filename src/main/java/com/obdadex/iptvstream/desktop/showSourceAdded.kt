/*
 * Reports a saved source with a fixed success message and no count, sets success, clears loading,
 * then passes the saved name to the callback.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.util.AppStrings

internal fun showSourceAdded(
    strings: AppStrings,
    onSaved: (String) -> Unit,
    savedName: String,
    message: MutableState<String>,
    addSuccess: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    message.value = strings.sourceAdded
    addSuccess.value = true
    isLoading.value = false
    onSaved(savedName)
}
