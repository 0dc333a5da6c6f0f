/*
 * Removes a global AWT key event dispatcher when its Compose effect leaves composition, so key
 * events stop reaching it.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.DisposableEffectResult

import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager

internal class KeyDispatcherDisposable(
    private val dispatcher: KeyEventDispatcher,
) : DisposableEffectResult {
    override fun dispose() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher)
    }
}
