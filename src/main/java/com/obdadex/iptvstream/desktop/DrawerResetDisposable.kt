/*
 * On effect disposal, queues DesktopPlayerCloseRunnable on the Swing event thread with the track dialog and
 * active drawer states, instead of changing them inline during disposal.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.player.DesktopPlayerDrawer
import javax.swing.JDialog
import javax.swing.SwingUtilities

internal class DrawerResetDisposable(
    private val trackDialogState: MutableState<JDialog?>,
    private val activeDrawerState: MutableState<DesktopPlayerDrawer?>,
) : DisposableEffectResult {
    override fun dispose() {
        SwingUtilities.invokeLater(
            DesktopPlayerCloseRunnable(trackDialogState, activeDrawerState),
        )
    }
}
