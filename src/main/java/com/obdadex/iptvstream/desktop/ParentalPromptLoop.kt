/*
 * Bumps parentalPromptTick every 500 ms while a parental play action is pending.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun parentalPromptLoop(pendingParentalPlay: MutableState<(() -> Unit)?>, parentalPromptTick: MutableIntState) {
    while (true) {
        // This check runs before each delay, so an already cleared action returns without a tick.
        if (pendingParentalPlay.value == null) return
        delay(500)
        parentalPromptTick.intValue++
    }
}
