/*
 * Runs as a Runnable to close the player's side UI. It disposes the track dialog, then closes the
 * active drawer, and skips whichever holder is null when it runs.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.player.DesktopPlayerDrawer

import javax.swing.JDialog

internal class DesktopPlayerCloseRunnable(
    private val trackDialog: MutableState<JDialog?>,
    private val activeDrawer: MutableState<DesktopPlayerDrawer?>,
) : Runnable {
    override fun run() {
        trackDialog.value?.dispose()
        activeDrawer.value?.close()
    }
}
