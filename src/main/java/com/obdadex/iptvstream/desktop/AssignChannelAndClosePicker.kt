/*
 * Callback that assigns a channel to the target multiview cell and then closes the channel picker.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AssignChannelAndClosePicker(
    private val target: Int,
    private val ch: DesktopLiveChannelRef,
    private val cellLimit: Int,
    private val cells: SnapshotStateList<DesktopMultiviewCell?>,
    private val pickerFor: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        assignChannel(cellLimit, cells, target, ch)
        // Setting pickerFor to null closes the picker, and this happens only after the assignment
        // is made.
        pickerFor.value = null
    }
}
