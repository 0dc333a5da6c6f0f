/*
 * Flashes the spark once: alpha rises to 1, then falls to 0.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

suspend fun animateSparkPulse(sparkAlpha: Animatable<Float, AnimationVector1D>) {
    delay(720)
    // The rise spans 720–860 ms after the call, and the fall ends at 1180 ms.
    sparkAlpha.animateTo(1f, tween(140))
    sparkAlpha.animateTo(0f, tween(320))
}
