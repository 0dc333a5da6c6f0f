/*
 * Eases the right sword's fraction to 1 after a longer pause than the left sword's.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

suspend fun animateRightSwordIn(rightSwordFrac: Animatable<Float, AnimationVector1D>) {
    // It ends at 1020 ms: a 640 ms wait plus the 380 ms tween.
    delay(640)
    rightSwordFrac.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
}
