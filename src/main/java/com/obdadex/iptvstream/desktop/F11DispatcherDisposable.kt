/*
 * Unregisters a global AWT key dispatcher when a Compose effect is disposed, so it stops seeing
 * key events.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.DisposableEffectResult
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager

class F11DispatcherDisposable(
    private val f11Dispatcher: KeyEventDispatcher,
) : DisposableEffectResult {
    override fun dispose() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(f11Dispatcher)
    }
}
