/*
 * Forwards pointer motion over the player to the activity callback. Drags are flagged true and
 * plain moves false.
 */
package com.obdadex.iptvstream.desktop

import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter

internal class PlayerMotionAdapter(
    private val registerActivity: (Int, Int, Boolean) -> Unit,
) : MouseMotionAdapter() {
    override fun mouseMoved(e: MouseEvent) {
        registerActivity(e.x, e.y, false)
    }

    override fun mouseDragged(e: MouseEvent) {
        registerActivity(e.x, e.y, true)
    }
}
