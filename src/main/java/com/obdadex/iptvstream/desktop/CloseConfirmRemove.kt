/*
 * Callback that resets the shared confirm-removal flag to false, closing the dialog.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

// Cierra el dialogo de confirmacion de borrado.
internal class CloseConfirmRemove(
    private val confirmRemove: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmRemove.value = false
    }
}
