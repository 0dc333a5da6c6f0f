/*
 * Runs the sync callback each time a watched component moves or is resized, ignoring event
 * details.
 */
package com.obdadex.iptvstream.desktop

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

internal class OverlayResyncAdapter(
    private val syncNow: () -> Unit,
) : ComponentAdapter() {
    override fun componentMoved(e: ComponentEvent) = syncNow()

    override fun componentResized(e: ComponentEvent) = syncNow()
}
