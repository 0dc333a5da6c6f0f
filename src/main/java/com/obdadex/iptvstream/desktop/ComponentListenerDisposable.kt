/*
 * Detaches a component listener from a window when a Compose effect is disposed; a null window
 * makes disposal do nothing.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.DisposableEffectResult
import java.awt.Window
import java.awt.event.ComponentListener

class ComponentListenerDisposable(
    private val window: Window?,
    private val adapter: ComponentListener,
) : DisposableEffectResult {
    override fun dispose() {
        window?.removeComponentListener(adapter)
    }
}
