/*
 * Ends the loading state and then raises the premium gate flag, in that order.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

internal suspend fun showPremiumGateAfterLoad(
    isLoading: MutableState<Boolean>,
    showPremiumGate: MutableState<Boolean>,
) {
    isLoading.value = false
    showPremiumGate.value = true
}
