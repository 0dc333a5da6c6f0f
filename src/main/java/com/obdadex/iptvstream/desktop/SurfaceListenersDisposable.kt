/*
 * Unregisters the motion and click listeners from the video surface on disposal; with a null
 * surface, both removals do nothing.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.DisposableEffectResult

import java.awt.Component

internal class SurfaceListenersDisposable(
    private val surface: Component?,
    private val motion: PlayerMotionAdapter,
    private val click: PlayerClickAdapter,
) : DisposableEffectResult {
    override fun dispose() {
        surface?.removeMouseMotionListener(motion)
        surface?.removeMouseListener(click)
    }
}
