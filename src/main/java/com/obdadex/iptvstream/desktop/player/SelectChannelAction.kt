/*
 * Binds one fixed channel to a selection callback, giving a no-argument function that forwards
 * that channel when invoked.
 */
package com.obdadex.iptvstream.desktop.player

import com.obdadex.iptvstream.desktop.DesktopLiveChannelRef

internal class SelectChannelAction(
    private val onSelectChannel: (DesktopLiveChannelRef) -> Unit,
    private val channel: DesktopLiveChannelRef,
) : () -> Unit {
    override fun invoke() {
        onSelectChannel(channel)
    }
}
