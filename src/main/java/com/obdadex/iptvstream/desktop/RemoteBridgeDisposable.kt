/*
 * Resets the shared remote bridge when the player effect ends: player-open goes back to
 * AlwaysFalse, and every playback control callback (play/pause, seek, volume, mute, next,
 * previous, close) is cleared to null.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.DisposableEffectResult

import com.obdadex.iptvstream.desktop.account.DesktopRemoteBridge

internal class RemoteBridgeDisposable : DisposableEffectResult {
    override fun dispose() {
        DesktopRemoteBridge.playerOpen = AlwaysFalse
        DesktopRemoteBridge.playPause = null
        DesktopRemoteBridge.seekMs = null
        DesktopRemoteBridge.volumeDelta = null
        DesktopRemoteBridge.mute = null
        DesktopRemoteBridge.next = null
        DesktopRemoteBridge.prev = null
        DesktopRemoteBridge.closePlayer = null
    }
}
