/*
 * Converts vertical-only mouse wheel scrolls into raw scroll deltas on a ScrollableState and
 * consumes them. The loop never returns, so it runs until its coroutine is cancelled.
 */
package com.obdadex.iptvstream.desktop.epg

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import java.awt.event.MouseWheelEvent

/**
 * Turns unconsumed, purely vertical mouse wheel scrolls into raw deltas on [state]
 * and consumes the changes once a delta has been dispatched.
 */
internal suspend fun AwaitPointerEventScope.awaitEpgWheelScroll(
    wheelStepPx: Float,
    viewportHeightPx: () -> Int,
    state: ScrollableState,
) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type != PointerEventType.Scroll) continue
        if (event.changes.any { it.isConsumed }) continue
        val totalY = event.changes.fold(0f) { a, c ->
            a + c.scrollDelta.y
        }
        val totalX = event.changes.fold(0f) { a, c ->
            a + c.scrollDelta.x
        }
        // Any horizontal component, or no vertical one, leaves the event for other handlers.
        if (totalY == 0f || totalX != 0f) continue
        val wheelEvent = event.awtEventOrNull as? MouseWheelEvent
        // Without an AWT wheel event, one click is assumed.
        val clicks = wheelEvent?.scrollAmount?.toFloat() ?: 1f
        val pxPerWheelTick = if (wheelStepPx > 0f) {
            wheelStepPx
        } else {
            (viewportHeightPx().toFloat() / 20f).coerceAtLeast(8f)
        }
        val dy = -totalY * pxPerWheelTick * clicks
        if (dy != 0f) {
            state.dispatchRawDelta(dy)
            // Changes are consumed only after a delta is dispatched, so a zero delta leaves them
            // to other handlers.
            event.changes.forEach { it.consume() }
        }
    }
}
