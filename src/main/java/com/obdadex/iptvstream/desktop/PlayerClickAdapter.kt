/*
 * Sends mouse presses on the player to the activity callback, flagged true. A left-button double
 * click toggles fullscreen.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.State

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

internal class PlayerClickAdapter(
    private val registerActivity: (Int, Int, Boolean) -> Unit,
    private val toggleFullscreenRef: State<() -> Unit>,
) : MouseAdapter() {
    override fun mousePressed(e: MouseEvent) {
        registerActivity(e.x, e.y, true)
    }

    override fun mouseClicked(e: MouseEvent) {
        if (e.button == MouseEvent.BUTTON1 && e.clickCount == 2) {
            // The toggle is read from State at click time, so the latest lambda runs rather than
            // the one present at construction.
            toggleFullscreenRef.value()
        }
    }
}
