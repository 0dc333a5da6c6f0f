/*
 * The theme presets and background styles the appearance settings offer, and how the saved
 * appearance (theme, mode, background, interface scale) and start screen are applied.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.desktopAppStrings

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

/**
 * The theme presets the themeDesc* strings describe, each with the accent and background its
 * description names; the first is the default palette of DesktopUiColors.
 */
internal fun desktopThemePresets(strings: AppStrings): List<DesktopThemePreset> = listOf(
    DesktopThemePreset("default", strings.themeDescDefault, "", Color(0xFFE30A17), Color(0xFF000000), Color(0xFF1B1B23), Color(0xFFA60811)),
    DesktopThemePreset("crimson", strings.themeDescCrimson, "", Color(0xFFB81D24), Color(0xFF0A0A0A), Color(0xFF1E1517), Color(0xFF7A1016)),
    DesktopThemePreset("silver", strings.themeDescSilver, "", Color(0xFFC0C6CF), Color(0xFF050505), Color(0xFF1B1C1F), Color(0xFF8A9099)),
    DesktopThemePreset("ocean", strings.themeDescOcean, "", Color(0xFF1E90FF), Color(0xFF0A1530), Color(0xFF14224A), Color(0xFF1565C0)),
    DesktopThemePreset("violet", strings.themeDescViolet, "", Color(0xFFB026FF), Color(0xFF140A24), Color(0xFF24143A), Color(0xFF7A1FB8)),
    DesktopThemePreset("ice", strings.themeDescIce, "", Color(0xFF9ADCF5), Color(0xFF0B1426), Color(0xFF17233A), Color(0xFF5FA8C8)),
    DesktopThemePreset("amoled", strings.themeDescAmoled, "", Color(0xFFFFB300), Color(0xFF000000), Color(0xFF121212), Color(0xFFB37D00)),
    DesktopThemePreset("emerald", strings.themeDescEmerald, "", Color(0xFF10B981), Color(0xFF06140E), Color(0xFF10261C), Color(0xFF0B7A55)),
    DesktopThemePreset("sunset", strings.themeDescSunset, "", Color(0xFFF5A623), Color(0xFF1A1210), Color(0xFF2A1E1A), Color(0xFFC2711C)),
    DesktopThemePreset("cyber", strings.themeDescCyber, "", Color(0xFFFF00CC), Color(0xFF0A0A12), Color(0xFF1A1426), Color(0xFFA0008A)),
    DesktopThemePreset("arctic", strings.themeDescArctic, "", Color(0xFF7FDBFF), Color(0xFF021B2E), Color(0xFF0C2C44), Color(0xFF3A9AC0)),
    DesktopThemePreset("ember", strings.themeDescEmber, "", Color(0xFFD2691E), Color(0xFF080808), Color(0xFF1C1612), Color(0xFF8B4513)),
    DesktopThemePreset("obsidianFire", strings.themeDescObsidianFire, "", Color(0xFFFF4500), Color(0xFF100C0C), Color(0xFF231A19), Color(0xFFB33000)),
    DesktopThemePreset("bloodRuby", strings.themeDescBloodRuby, "", Color(0xFFE0115F), Color(0xFF1E0710), Color(0xFF33101D), Color(0xFF9B0D42)),
    DesktopThemePreset("volcanicGold", strings.themeDescVolcanicGold, "", Color(0xFFFFC72C), Color(0xFF1C1C1E), Color(0xFF2C2C2E), Color(0xFFC8961E)),
    DesktopThemePreset("copperBronze", strings.themeDescCopperBronze, "", Color(0xFFC87533), Color(0xFF1E140F), Color(0xFF2E2119), Color(0xFF8C5224)),
    DesktopThemePreset("infernoCoral", strings.themeDescInfernoCoral, "", Color(0xFFFF6F61), Color(0xFF1E0B1E), Color(0xFF321632), Color(0xFFC2473D)),
    DesktopThemePreset("solarFlare", strings.themeDescSolarFlare, "", Color(0xFFFFBF00), Color(0xFF1A140A), Color(0xFF2B2214), Color(0xFFB38600)),
)

/** A background style a bg* label names: one solid fill, or none to keep the theme's background. */
internal class DesktopBackgroundStyle(val key: String, val label: String, val fill: Color?)

internal fun desktopBackgroundStyles(strings: AppStrings): List<DesktopBackgroundStyle> = listOf(
    DesktopBackgroundStyle("plain", strings.bgPlain, null),
    DesktopBackgroundStyle("glow", strings.bgGlow, Color(0xFF3A1430)),
    DesktopBackgroundStyle("aurora", strings.bgAurora, Color(0xFF0B3B2E)),
    DesktopBackgroundStyle("nebula", strings.bgNebula, Color(0xFF241A5A)),
    DesktopBackgroundStyle("cyber", strings.bgCyber, Color(0xFF3E0F56)),
    DesktopBackgroundStyle("mesh", strings.bgMesh, Color(0xFF123466)),
    DesktopBackgroundStyle("pattern", strings.bgPattern, Color(0xFF2A2A2A)),
    DesktopBackgroundStyle("brand", strings.bgBrand, Color(0xFF4A0E12)),
    DesktopBackgroundStyle("ocean", strings.bgOcean, Color(0xFF04405A)),
    DesktopBackgroundStyle("ember", strings.bgEmber, Color(0xFF4A2210)),
    DesktopBackgroundStyle("prism", strings.bgPrism, Color(0xFF1F3F4F)),
    DesktopBackgroundStyle("void", strings.bgVoid, Color(0xFF05050B)),
    DesktopBackgroundStyle("lava", strings.bgLava, Color(0xFF5A1A04)),
    DesktopBackgroundStyle("magma", strings.bgMagma, Color(0xFF4A0C24)),
    DesktopBackgroundStyle("spark", strings.bgSpark, Color(0xFF4A4008)),
    DesktopBackgroundStyle("sunset", strings.bgSunset, Color(0xFF4A1E3A)),
    DesktopBackgroundStyle("crimson", strings.bgCrimson, Color(0xFF5C0A22)),
    DesktopBackgroundStyle("solar", strings.bgSolar, Color(0xFF5A4004)),
)

/** The interface scales as the "uiScale" setting stores them, with the density factor of each. */
internal val DESKTOP_UI_SCALES = listOf("small" to 0.85f, "normal" to 1f, "large" to 1.2f)

/** The interface scale in force; DesktopScaledTheme multiplies the window's density by it. */
internal val desktopUiScale = mutableFloatStateOf(1f)

/**
 * Applies the saved appearance, at start, after a choice and after a profile switch overlays it:
 * the "theme" preset, "themeMode", "backgroundStyle" and "uiScale" (a missing or unknown value
 * takes the first choice, normal for the scale). In light mode the fill is lightened, so the dark
 * text of the light palette stays readable.
 */
internal fun applyDesktopAppearance(db: DesktopDatabase) {
    val strings = desktopAppStrings()
    val saved = { key: String -> runCatching { db.getSetting(key) }.getOrNull() }
    val presets = desktopThemePresets(strings)
    val preset = presets.firstOrNull { it.key == saved("theme") } ?: presets.first()
    val fill = desktopBackgroundStyles(strings).firstOrNull { it.key == saved("backgroundStyle") }?.fill ?: preset.background
    val dark = saved("themeMode") != "light"
    DesktopUiColors.applyTheme(preset.accent, if (dark) fill else lerp(fill, Color.White, 0.9f), preset.surface, preset.glow, dark)
    desktopUiScale.floatValue = DESKTOP_UI_SCALES.firstOrNull { it.first == saved("uiScale") }?.second ?: 1f
}

/** Saves an appearance or language choice and applies the appearance at once. */
internal fun chooseDesktopSetting(db: DesktopDatabase, key: String, value: String) {
    persistSettingQuietly(db, key, value)
    applyDesktopAppearance(db)
}

/** The screen the program opens on: the "defaultScreen" setting, HOME when unset or unknown. */
internal fun desktopStartScreen(db: DesktopDatabase): DesktopScreen =
    runCatching { db.getSetting("defaultScreen") }.getOrNull()
        .let { saved -> DesktopScreen.entries.firstOrNull { it.name == saved } } ?: DesktopScreen.HOME

/** MaterialTheme with the interface scale: the window's density times [desktopUiScale]. */
@Composable
internal fun DesktopScaledTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) {
    val base = LocalDensity.current
    CompositionLocalProvider(LocalDensity provides Density(base.density * desktopUiScale.floatValue, base.fontScale)) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
