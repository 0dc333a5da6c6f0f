/*
 * Clears the bridge's digit and color key handlers when the effect that installed them is
 * disposed.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.DisposableEffectResult

import com.obdadex.iptvstream.desktop.account.DesktopRemoteBridge

internal class RemoteKeysDisposable : DisposableEffectResult {
    override fun dispose() {
        DesktopRemoteBridge.digit = null
        DesktopRemoteBridge.colorKey = null
    }
}
