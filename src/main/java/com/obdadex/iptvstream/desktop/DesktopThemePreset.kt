package com.obdadex.iptvstream.desktop

import androidx.compose.ui.graphics.Color

/** Tema ön ayarı — accent, arka plan, yüzey ve parlama renkleri. */
data class DesktopThemePreset(
    val key: String,
    val label: String,
    val subtitle: String,
    val accent: Color,
    val background: Color,
    val surface: Color,
    val glow: Color
)
