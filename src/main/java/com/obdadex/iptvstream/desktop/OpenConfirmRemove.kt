/*
 * Callback that sets the shared confirm-removal flag to true, opening the dialog.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

// Abre el dialogo de confirmacion de borrado.
internal class OpenConfirmRemove(
    private val confirmRemove: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmRemove.value = true
    }
}
