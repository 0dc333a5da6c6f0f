/*
 * Eases the left sword's fraction to 1 after a pause.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

suspend fun animateLeftSwordIn(leftSwordFrac: Animatable<Float, AnimationVector1D>) {
    // The 320 ms pause plus the 380 ms tween means the sword settles 700 ms after the call.
    delay(320)
    leftSwordFrac.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
}
