/*
 * Tracks one press-and-drag on a seek bar, mirroring the pointer's horizontal position into
 * dragFraction while dragging is true, and reports the final fraction to onSeek only on release.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.awaitDesktopSeekGesture(
    onSeek: (Float) -> Unit,
    dragging: MutableState<Boolean>,
    dragFraction: MutableState<Float>,
) {
    val first = awaitFirstDown()
    dragging.value = true
    try {
        // Position maps to a clamped fraction of the width, e.g. x=150 on a 300-wide bar gives
        // 0.5.
        dragFraction.value = (first.position.x / size.width).coerceIn(0f, 1f)
        first.consume()
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull() ?: break
            if (!change.pressed) break
            dragFraction.value = (change.position.x / size.width).coerceIn(0f, 1f)
            change.consume()
        }
        onSeek(dragFraction.value)
    } finally {
        dragging.value = false
    }
}
