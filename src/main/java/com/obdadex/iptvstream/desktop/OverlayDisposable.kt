/*
 * Tears down the player overlays when the owning effect ends. The overlay timer is stopped and the
 * PlayerOverlayRefs slots are cleared at once on the calling thread. The overlay component refs,
 * follow timer, follow targets and drawer state are handed to PlayerOverlayTeardown, which runs later
 * on the Swing event thread.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.player.DesktopPlayerDrawer
import java.awt.Component
import java.awt.event.ComponentAdapter
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.Timer

import kotlin.jvm.internal.Ref

internal class OverlayDisposable(
    private val overlayTimer: Timer,
    private val overlayRefs: PlayerOverlayRefs,
    private val barsOverlay: Ref.ObjectRef<PlayerBarsOverlay?>,
    private val centerOverlay: Ref.ObjectRef<PlayerCenterControlsOverlay?>,
    private val skipOverlay: Ref.ObjectRef<SkipIntroOverlay?>,
    private val nextOverlay: Ref.ObjectRef<SkipIntroOverlay?>,
    private val follow: Ref.ObjectRef<ComponentAdapter?>,
    private val activeDrawerState: MutableState<DesktopPlayerDrawer?>,
    private val followTargets: Ref.ObjectRef<List<Component>>,
) : DisposableEffectResult {
    override fun dispose() {
        // The timer is stopped first so it cannot fire again against overlays that are being torn
        // down.
        overlayTimer.stop()
        overlayRefs.bars = null
        overlayRefs.skip = null
        overlayRefs.next = null
        // Swing components belong on the event dispatch thread, so this part of the teardown is
        // queued rather than run inline.
        SwingUtilities.invokeLater(
            PlayerOverlayTeardown(
                barsOverlay = barsOverlay,
                centerOverlay = centerOverlay,
                skipOverlay = skipOverlay,
                nextOverlay = nextOverlay,
                follow = follow,
                activeDrawer = activeDrawerState,
                followTargets = followTargets,
            ),
        )
    }
}
