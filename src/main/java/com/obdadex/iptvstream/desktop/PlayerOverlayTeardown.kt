/*
 * Tears down the player's floating UI as one Runnable. It disposes the bars, center-control, skip
 * and next overlays, then closes the active drawer. Last, it detaches the follow listener from
 * each component it follows. Every holder is read when the Runnable runs, so overlays still null
 * are skipped.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.player.DesktopPlayerDrawer

import java.awt.Component
import java.awt.event.ComponentAdapter

import kotlin.jvm.internal.Ref

internal class PlayerOverlayTeardown(
    private val barsOverlay: Ref.ObjectRef<PlayerBarsOverlay?>,
    private val centerOverlay: Ref.ObjectRef<PlayerCenterControlsOverlay?>,
    private val skipOverlay: Ref.ObjectRef<SkipIntroOverlay?>,
    private val nextOverlay: Ref.ObjectRef<SkipIntroOverlay?>,
    private val follow: Ref.ObjectRef<ComponentAdapter?>,
    private val activeDrawer: MutableState<DesktopPlayerDrawer?>,
    private val followTargets: Ref.ObjectRef<List<Component>>,
) : Runnable {
    override fun run() {
        barsOverlay.element?.dispose()
        centerOverlay.element?.dispose()
        skipOverlay.element?.dispose()
        nextOverlay.element?.dispose()
        activeDrawer.value?.close()
        // Nothing is detached when no follow adapter exists. Targets come from the list current at
        // run time.
        follow.element?.let { adapter -> followTargets.element.forEach { it.removeComponentListener(adapter) } }
    }
}
