/*
 * A small delete icon button whose click opens the removal confirmation through the shared
 * MutableState flag.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Boton que abre el dialogo de confirmacion de borrado.
internal class RemoveConfirmButton(
    private val confirmRemove: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // remember keeps a single OpenConfirmRemove instance across recompositions, so the click
        // handler is not rebuilt on every recomposition. Any later change to the flag is seen
        // through the shared MutableState.
        IconButton(
            onClick = remember { OpenConfirmRemove(confirmRemove) },
            modifier = Modifier.size(26.dp),
        ) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
    }
}
