/*
 * Composable that always renders the literal text PIN, for internal use.
 */
package com.obdadex.iptvstream.desktop.profiles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun PinLabel() { Text("PIN") }
