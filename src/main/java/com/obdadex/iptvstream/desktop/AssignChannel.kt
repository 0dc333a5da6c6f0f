/*
 * Puts a channel into a multiview cell, unless the cell lies past the account's connection limit.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Sets [ch] as the channel of cell [target]. A [cellLimit] of 0 means no limit; otherwise a
 * target at or past it is refused. The list grows with empty cells up to the target, and an empty
 * target gets a new cell.
 */
internal fun assignChannel(
    cellLimit: Int,
    cells: SnapshotStateList<DesktopMultiviewCell?>,
    target: Int,
    ch: DesktopLiveChannelRef,
) {
    if (cellLimit > 0 && target >= cellLimit) return
    while (cells.size <= target) cells.add(null)
    val cell = cells[target] ?: DesktopMultiviewCell().also { cells[target] = it }
    cell.channel = ch
}
