/*
 * The intro over the main window at start: a shock wave from the middle, two swords sliding in
 * from the sides to cross there and a spark where they meet, drawn from the four animate* values,
 * with the bundled intro sound and a button that skips it.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdadex.iptvstream.desktop.util.AppStrings
import javax.sound.sampled.Clip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The intro's picture and sound; [onSkip] ends it at once. */
@Composable
internal fun DesktopIntroOverlay(strings: AppStrings, onSkip: () -> Unit) {
    val shockFrac = remember { Animatable(0f) }
    val leftSwordFrac = remember { Animatable(0f) }
    val rightSwordFrac = remember { Animatable(0f) }
    val sparkAlpha = remember { Animatable(0f) }
    val clipRef = remember { mutableStateOf<Clip?>(null) }
    LaunchedEffect(Unit) {
        launch { animateShockWave(shockFrac) }
        launch { animateLeftSwordIn(leftSwordFrac) }
        launch { animateRightSwordIn(rightSwordFrac) }
        launch { animateSparkPulse(sparkAlpha) }
        withContext(Dispatchers.IO) { playBroadcastIntroSound(clipRef) }
    }
    // The sound ends with the intro.
    DisposableEffect(Unit) { onDispose { clipRef.value?.close() } }
    val accent = DesktopUiColors.accent
    Box(Modifier.fillMaxSize().background(DesktopUiColors.currentBackground)) {
        Canvas(Modifier.fillMaxSize()) {
            val mid = center
            val reach = size.minDimension * 0.45f
            drawCircle(accent.copy(alpha = 1f - shockFrac.value), radius = reach * shockFrac.value, center = mid, style = Stroke(6.dp.toPx()))
            val blade = Size(size.minDimension * 0.4f, 10.dp.toPx())
            // Each sword starts a window's width off its side and ends centred across the middle.
            rotate(45f, mid) {
                drawRect(Color.White, Offset(mid.x - blade.width / 2 - (1f - leftSwordFrac.value) * size.width, mid.y - blade.height / 2), blade)
            }
            rotate(-45f, mid) {
                drawRect(accent, Offset(mid.x - blade.width / 2 + (1f - rightSwordFrac.value) * size.width, mid.y - blade.height / 2), blade)
            }
            drawCircle(Color.White.copy(alpha = sparkAlpha.value), radius = 28.dp.toPx(), center = mid)
        }
        Column(Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(strings.introLiveBadge, color = accent, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Text(strings.introConnecting, color = DesktopUiColors.textDim)
        }
        TextButton(onClick = onSkip, modifier = Modifier.align(Alignment.TopEnd).padding(24.dp)) { Text(strings.introSkip) }
    }
}
