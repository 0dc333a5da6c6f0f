/*
 * Eases the shock wave fraction to 1 over 800 ms, with no pause first.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateShockWave(shockFrac: Animatable<Float, AnimationVector1D>) {
    // The animation starts from the current value, so a fraction already at 1 shows no motion.
    shockFrac.animateTo(1f, tween(800, easing = FastOutSlowInEasing))
}
