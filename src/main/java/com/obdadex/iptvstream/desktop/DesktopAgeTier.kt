/*
 * Pairs an age-rating badge and label with the color that displays it.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.ui.graphics.Color

private data class DesktopAgeTier(val badge: String, val label: String, val color: Color)
