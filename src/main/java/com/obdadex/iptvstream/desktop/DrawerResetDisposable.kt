/*
 * On effect disposal, queues ResetDrawerTask on the Swing event thread with the track dialog and
 * active drawer states, instead of changing them inline during disposal.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import javax.swing.SwingUtilities

internal class DrawerResetDisposable(
    private val trackDialogState: MutableState<TrackDialogState?>,
    private val activeDrawerState: MutableState<PlayerDrawer?>,
) : DisposableEffectResult {
    override fun dispose() {
        SwingUtilities.invokeLater(
            ResetDrawerTask(trackDialogState, activeDrawerState),
        )
    }
}
