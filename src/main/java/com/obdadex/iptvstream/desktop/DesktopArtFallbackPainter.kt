/*
 * Paints placeholder art as a two-color gradient filling whatever bounds it is drawn into.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

/** Fallback art: a two-stop linear gradient filling the whole area. */
class DesktopArtFallbackPainter(
    private val from: Color,
    private val to: Color
) : Painter() {
    /**
     * With no intrinsic size, the surrounding layout decides the dimensions.
     */
    override val intrinsicSize: Size get() = Size.Unspecified

    override fun DrawScope.onDraw() {
        // Default gradient endpoints run diagonally from the top-left to the bottom-right corner.
        drawRect(Brush.linearGradient(listOf(from, to)))
    }
}
