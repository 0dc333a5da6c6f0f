/*
 * Holds the app-wide palette as Compose snapshot state, so composables that read it recompose when
 * applyTheme swaps colors. In dark mode, card, bar, chrome, overlay and outline come from the
 * current background and surface. In light mode they are fixed light colors. Accent and glow
 * always follow the current values.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** Palette Compose para UI JVM. */
object DesktopUiColors {
    var dark by mutableStateOf(true)
    var currentAccent by mutableStateOf(Color(0xFFE30A17))
    var currentBackground by mutableStateOf(Color(0xFF000000))
    var currentSurface by mutableStateOf(Color(0xFF1B1B23))
    var currentGlow by mutableStateOf(Color(0xFFA60811))

    /**
     * Sets all five states together; isDark defaults to true, so a call that omits it switches
     * back to dark mode.
     */
    fun applyTheme(accent: Color, background: Color, surface: Color, glow: Color, isDark: Boolean = true) {
        dark = isDark
        currentAccent = accent
        currentBackground = background
        currentSurface = surface
        currentGlow = glow
    }

    val text: Color get() = if (dark) Color.White else Color(0xFF161A21)
    val textDim: Color get() = if (dark) Color(0xFFB9BFC9) else Color(0xFF5B636E)
    val card: Color get() = if (dark) currentSurface else Color(0xFFE9ECF1)
    val bar: Color get() = if (dark) currentBackground else Color(0xFFF5F7FA)
    val chrome: Color get() = if (dark) currentBackground else Color(0xFFE9EDF2)
    /**
     * The dark overlay is the current background at 88% opacity; outline below is the surface at
     * 85%.
     */
    val overlay: Color get() = if (dark) currentBackground.copy(alpha = 0.88f) else Color(0xE6F5F7FA)
    val outline: Color get() = if (dark) currentSurface.copy(alpha = 0.85f) else Color(0xFFC9CFD9)
    val accent: Color get() = currentAccent
    val glow: Color get() = currentGlow
}
