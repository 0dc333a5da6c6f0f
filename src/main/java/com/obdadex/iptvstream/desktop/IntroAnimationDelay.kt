/*
 * Ends the intro phase by marking the UI ready before hiding the intro, either at once or after
 * the animation.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun introAnimationDelay(
    showIntroAnimation: MutableState<Boolean>,
    introUiReady: MutableState<Boolean>,
    showDesktopIntro: MutableState<Boolean>,
) {
    if (showIntroAnimation.value) {
        delay(2_750)
        introUiReady.value = true
        // Hiding lands 150 ms after readiness, 2.9 s after the call.
        delay(150)
        showDesktopIntro.value = false
    } else {
        introUiReady.value = true
        showDesktopIntro.value = false
    }
}
