/*
 * The SETTINGS screen's sections below the sources: language, appearance, parental control with
 * its PIN, and data with about. Each is a DesktopSettingsSection shown as a card.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.profiles.DesktopPins
import com.obdadex.iptvstream.desktop.profiles.PinLabel
import com.obdadex.iptvstream.desktop.util.AppLanguage
import com.obdadex.iptvstream.desktop.util.AppStrings
import java.awt.event.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Ayar bölümü: başlık, açıklama, ikon, sıra ve içerik. */
data class DesktopSettingsSection(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val order: Int = 0,
    val content: @Composable () -> Unit
)

/**
 * The sections below the sources, in their order: language, appearance, parental control, and
 * data with about.
 */
@Composable
internal fun desktopSettingsSections(db: DesktopDatabase, accountClient: DesktopAccountClient, strings: AppStrings): List<DesktopSettingsSection> = listOf(
    DesktopSettingsSection(strings.settingsSecLanguage, strings.languageSectionSub, Icons.Default.Language, 1) {
        SettingsLanguageSection(db, accountClient)
    },
    DesktopSettingsSection(strings.settingsSecAppearance, strings.appearanceSub, Icons.Default.Palette, 2) {
        SettingsAppearanceSection(db, accountClient, strings)
    },
    DesktopSettingsSection(strings.settingsSecParental, strings.parentalLockSub, Icons.Default.FamilyRestroom, 3) {
        SettingsParentalSection(db, strings)
    },
    DesktopSettingsSection(strings.settingsSecData, strings.dataCardSub, Icons.Default.Storage, 4) {
        SettingsDataSection(db, strings)
        SettingsAboutSection(strings)
    },
)

/** One section as a card: its icon, title, description and content. */
@Composable
internal fun DesktopSettingsSectionCard(section: DesktopSettingsSection) {
    Column(
        Modifier.fillMaxWidth().background(DesktopUiColors.card, RoundedCornerShape(12.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(section.icon, contentDescription = null, tint = DesktopUiColors.accent)
            Text(section.title, color = DesktopUiColors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        if (section.description.isNotBlank()) Text(section.description, color = DesktopUiColors.textDim, fontSize = 12.sp)
        section.content()
    }
}

/** A setting's heading and its choices in a wrapping row. */
@Composable
private fun SettingChoices(label: String, choices: @Composable () -> Unit) {
    if (label.isNotBlank()) Text(label, color = DesktopUiColors.text, fontWeight = FontWeight.SemiBold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { choices() }
}

/** One choice of a setting, framed in the accent when it is the chosen one. */
@Composable
private fun SettingChoice(selected: Boolean, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Row(
        Modifier.clip(shape).background(if (selected) DesktopUiColors.accent.copy(alpha = 0.25f) else DesktopUiColors.outline)
            .border(2.dp, if (selected) DesktopUiColors.accent else Color.Transparent, shape)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/** A plain swatch: one solid circle, with an inner dot when [dot] is given. */
@Composable
private fun SettingSwatch(fill: Color, dot: Color? = null) {
    Box(Modifier.size(18.dp).background(fill, CircleShape).border(1.dp, DesktopUiColors.textDim, CircleShape), contentAlignment = Alignment.Center) {
        if (dot != null) Box(Modifier.size(8.dp).background(dot, CircleShape))
    }
}

/**
 * Saves a choice, applies it at once and sends it to the account, which keeps it for the next
 * sign-in (the parental lock and PIN are never sent).
 */
private fun CoroutineScope.chooseAndKeep(db: DesktopDatabase, accountClient: DesktopAccountClient, key: String, value: String) {
    chooseDesktopSetting(db, key, value)
    launch(Dispatchers.IO) { pushCloudSetting(accountClient, key, value) }
}

/** The six languages; the choice sets the metadata language (the interface text stays as it is). */
@Composable
private fun SettingsLanguageSection(db: DesktopDatabase, accountClient: DesktopAccountClient) {
    val scope = rememberCoroutineScope()
    val chosen = remember { mutableStateOf(AppLanguage.fromCode(db.getSetting("appLanguage").orEmpty())) }
    SettingChoices("") {
        AppLanguage.entries.forEach { lang ->
            SettingChoice(chosen.value == lang, {
                chosen.value = lang
                scope.chooseAndKeep(db, accountClient, "appLanguage", lang.code)
            }) { Text("${lang.flagEmoji} ${lang.nativeName}", color = DesktopUiColors.text) }
        }
    }
}

/** Mode, theme, background, interface scale, start screen and the intro at start, each applied at once. */
@Composable
private fun SettingsAppearanceSection(db: DesktopDatabase, accountClient: DesktopAccountClient, strings: AppStrings) {
    val scope = rememberCoroutineScope()
    val chosen = remember {
        mutableStateMapOf<String, String>().apply {
            listOf("themeMode", "theme", "backgroundStyle", "uiScale", "defaultScreen", "showIntroAnimation").forEach { k -> db.getSetting(k)?.let { put(k, it) } }
        }
    }
    val choose = { key: String, value: String -> chosen[key] = value; scope.chooseAndKeep(db, accountClient, key, value) }
    val presets = desktopThemePresets(strings)
    val preset = presets.firstOrNull { it.key == chosen["theme"] } ?: presets.first()
    val styles = desktopBackgroundStyles(strings)
    SettingChoices(strings.themeModeLabel) {
        val light = chosen["themeMode"] == "light"
        SettingChoice(!light, { choose("themeMode", "dark") }) {
            Icon(Icons.Default.DarkMode, contentDescription = null, tint = DesktopUiColors.text)
            Text(strings.darkModeLabel, color = DesktopUiColors.text)
        }
        SettingChoice(light, { choose("themeMode", "light") }) {
            Icon(Icons.Default.LightMode, contentDescription = null, tint = DesktopUiColors.text)
            Text(strings.lightModeLabel, color = DesktopUiColors.text)
        }
    }
    SettingChoices(strings.themeLabel) {
        presets.forEach { p ->
            SettingChoice(p == preset, { choose("theme", p.key) }) {
                SettingSwatch(p.background, p.accent)
                Text(p.label, color = DesktopUiColors.text, fontSize = 13.sp)
            }
        }
    }
    SettingChoices(strings.backgroundLabel) {
        val style = styles.firstOrNull { it.key == chosen["backgroundStyle"] } ?: styles.first()
        styles.forEach { s ->
            SettingChoice(s == style, { choose("backgroundStyle", s.key) }) {
                SettingSwatch(s.fill ?: preset.background)
                Text(s.label, color = DesktopUiColors.text, fontSize = 13.sp)
            }
        }
    }
    SettingChoices(strings.uiScaleLabel) {
        val scale = chosen["uiScale"]?.takeIf { saved -> DESKTOP_UI_SCALES.any { it.first == saved } } ?: "normal"
        DESKTOP_UI_SCALES.map { it.first }.zip(listOf(strings.sizeSmall, strings.sizeNormal, strings.sizeLarge)).forEach { (key, label) ->
            SettingChoice(scale == key, { choose("uiScale", key) }) { Text(label, color = DesktopUiColors.text) }
        }
    }
    SettingChoices(strings.startScreenLabel) {
        val start = DesktopScreen.entries.firstOrNull { it.name == chosen["defaultScreen"] } ?: DesktopScreen.HOME
        listOf(DesktopScreen.HOME, DesktopScreen.LIVE_TV, DesktopScreen.MOVIES, DesktopScreen.SERIES).forEach { screen ->
            SettingChoice(start == screen, { choose("defaultScreen", screen.name) }) {
                Icon(sidebarIcon(screen), contentDescription = sidebarLabel(strings, screen), tint = DesktopUiColors.text)
                if (sidebarLabel(strings, screen).isNotBlank()) Text(sidebarLabel(strings, screen), color = DesktopUiColors.text)
            }
        }
    }
    // The intro at start: only "false" turns it off.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) {
            Text(strings.introAnimTitle, color = DesktopUiColors.text, fontWeight = FontWeight.SemiBold)
            Text(strings.introAnimSub, color = DesktopUiColors.textDim, fontSize = 12.sp)
        }
        Switch(chosen["showIntroAnimation"] != "false", { on -> choose("showIntroAnimation", on.toString()) })
    }
}

/** The throttle of the parental PIN asked here: five wrong PINs, then a 30 s wait. */
internal val desktopParentalPinThrottle = DesktopPinThrottle()

private fun parentalPinWaitText(strings: AppStrings, throttle: DesktopPinThrottle): String =
    strings.pinAttemptsWaitFmt.format((throttle.remainingMs() + 999) / 1000)

/**
 * Checks [pin] against the stored parental PIN under [throttle]: null when it matches (a legacy
 * plain PIN is then stored hashed), else the text to show, the wait once the throttle blocks.
 */
internal fun checkDesktopParentalPin(db: DesktopDatabase, strings: AppStrings, pin: String, throttle: DesktopPinThrottle): String? {
    if (throttle.isBlocked()) return parentalPinWaitText(strings, throttle)
    val stored = db.getSetting("parentalPin")
    if (DesktopPins.verifyParentalPin(pin, stored)) {
        throttle.onSuccess()
        if (DesktopPins.isLegacyPlaintextPin(stored)) persistSettingQuietly(db, "parentalPin", DesktopPins.hashPin(pin))
        return null
    }
    throttle.onFail()
    return if (throttle.isBlocked()) parentalPinWaitText(strings, throttle) else strings.profileWrongPin
}

/**
 * Turns the parental lock on, which needs a PIN set first (pinRequired), or off, which needs the
 * PIN; null when done, else the text to show.
 */
internal fun setDesktopParentalLock(db: DesktopDatabase, strings: AppStrings, on: Boolean, pin: String?, throttle: DesktopPinThrottle): String? {
    if (on && !DesktopPins.parentalPinSet(db.getSetting("parentalPin"))) return strings.pinRequired
    if (!on) checkDesktopParentalPin(db, strings, pin.orEmpty(), throttle)?.let { return it }
    persistSettingQuietly(db, "parentalEnabled", on.toString())
    return null
}

/**
 * Stores a new 4-digit parental PIN hashed (locally only); a PIN already set is changed only with
 * [current]. Null when saved, else the text to show.
 */
internal fun saveDesktopParentalPin(db: DesktopDatabase, strings: AppStrings, current: String?, newPin: String, throttle: DesktopPinThrottle): String? {
    if (newPin.length != 4 || !newPin.all(Char::isDigit)) return strings.pinMustBe4
    if (DesktopPins.parentalPinSet(db.getSetting("parentalPin"))) checkDesktopParentalPin(db, strings, current.orEmpty(), throttle)?.let { return it }
    persistSettingQuietly(db, "parentalPin", DesktopPins.hashPin(newPin))
    return null
}

/** The lock switch and the PIN button; turning the lock off and changing the PIN ask for the PIN. */
@Composable
private fun SettingsParentalSection(db: DesktopDatabase, strings: AppStrings) {
    val enabled = remember { mutableStateOf(desktopParentalEnabled(db)) }
    val pinSet = remember { mutableStateOf(DesktopPins.parentalPinSet(db.getSetting("parentalPin"))) }
    val message = remember { mutableStateOf("") }
    // The dialog open: true to create or change the PIN, false to turn the lock off.
    val pinDialog = remember { mutableStateOf<Boolean?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) {
            Text(strings.adultContentLock, color = DesktopUiColors.text, fontWeight = FontWeight.SemiBold)
            Text(if (enabled.value) strings.adultLockOn else strings.adultLockOff, color = DesktopUiColors.textDim, fontSize = 12.sp)
        }
        IconButton(onClick = { pinDialog.value = true }) {
            Icon(Icons.Default.Password, contentDescription = if (pinSet.value) strings.parentalPinChange else strings.parentalPinCreate,
                tint = if (pinSet.value) DesktopUiColors.accent else DesktopUiColors.textDim)
        }
        Switch(enabled.value, { on ->
            if (on) {
                message.value = setDesktopParentalLock(db, strings, true, null, desktopParentalPinThrottle).orEmpty()
                enabled.value = desktopParentalEnabled(db)
            } else pinDialog.value = false
        })
    }
    if (message.value.isNotBlank()) Text(message.value, color = DesktopUiColors.accent, fontSize = 12.sp)
    pinDialog.value?.let { changingPin ->
        ParentalPinDialog(db, strings, changingPin, pinSet.value) {
            pinDialog.value = null
            message.value = ""
            enabled.value = desktopParentalEnabled(db)
            pinSet.value = DesktopPins.parentalPinSet(db.getSetting("parentalPin"))
        }
    }
}

/**
 * Asks for the current PIN (to turn the lock off, or to change a PIN already set) and, when
 * [changingPin], the new one; a refusal or the throttle's wait shows under the fields.
 */
@Composable
private fun ParentalPinDialog(db: DesktopDatabase, strings: AppStrings, changingPin: Boolean, pinSet: Boolean, close: () -> Unit) {
    val current = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val tick = remember { mutableIntStateOf(0) }
    val throttle = desktopParentalPinThrottle
    // While the throttle blocks, the wait text counts down; when the wait is over it goes.
    LaunchedEffect(error.value) {
        if (!throttle.isBlocked()) return@LaunchedEffect
        while (throttle.isBlocked()) {
            delay(500)
            tick.intValue++
        }
        error.value = ""
    }
    val shown = tick.intValue.let { if (throttle.isBlocked()) parentalPinWaitText(strings, throttle) else error.value }
    val pinField = @Composable { state: MutableState<String>, label: @Composable () -> Unit ->
        OutlinedTextField(state.value, { v -> state.value = v.filter(Char::isDigit).take(4); error.value = "" },
            label = label, singleLine = true, isError = shown.isNotBlank(), visualTransformation = PasswordVisualTransformation())
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(strings.adultContentLock) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!changingPin || pinSet) pinField(current) { Text(strings.pinCurrentLabel) }
                if (changingPin) pinField(newPin) { PinLabel() }
                if (shown.isNotBlank()) Text(shown, color = Color(0xFFFF6B6B))
            }
        },
        confirmButton = {
            Button(onClick = {
                val refusal = if (changingPin) saveDesktopParentalPin(db, strings, current.value, newPin.value, throttle)
                else setDesktopParentalLock(db, strings, false, current.value, throttle)
                if (refusal == null) close() else error.value = refusal
            }, colors = ButtonDefaults.buttonColors(containerColor = DesktopUiColors.accent, contentColor = Color.White)) {
                Text(strings.saveLabel)
            }
        },
        dismissButton = { TextButton(onClick = close) { Text(strings.dismissLabel) } },
    )
}

/** Clears the catalogue caches (memory, details and disk), so the next load asks the provider again; the text to show. */
internal fun clearDesktopCatalogCache(strings: AppStrings): String =
    runCatching { DesktopXtreamClient.invalidateCatalogCaches() }
        .fold({ strings.cacheCleared }, { strings.cacheClearFailedFmt.format(it.message.orEmpty()) })

/** Clears the active profile's watch history here and on the account; the text to show. */
internal fun clearDesktopHistory(db: DesktopDatabase, strings: AppStrings): String =
    clearHistoryEverywhere(db).fold({ strings.historyCleared }, { strings.historyClearFailedFmt.format(it.message.orEmpty()) })

/** The data rows: the downloads folder, clearing the catalogue cache, and the history after a confirm. */
@Composable
private fun SettingsDataSection(db: DesktopDatabase, strings: AppStrings) {
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf("") }
    val confirmHistory = remember { mutableStateOf(false) }
    Text(strings.dataCardTitle, color = DesktopUiColors.text, fontWeight = FontWeight.SemiBold)
    DownloadsFolderRow(db, strings)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { scope.launch(Dispatchers.IO) { message.value = clearDesktopCatalogCache(strings) } }) {
            Text(strings.clearCacheBtn)
        }
        OutlinedButton(onClick = { confirmHistory.value = true }) { Text(strings.clearHistoryBtn) }
    }
    if (message.value.isNotBlank()) Text(message.value, color = DesktopUiColors.accent, fontSize = 12.sp)
    if (confirmHistory.value) {
        AlertDialog(
            onDismissRequest = { confirmHistory.value = false },
            title = { Text(strings.clearHistoryTitle) },
            text = { Text(strings.clearHistoryText) },
            confirmButton = {
                TextButton(onClick = {
                    confirmHistory.value = false
                    scope.launch(Dispatchers.IO) { message.value = clearDesktopHistory(db, strings) }
                }) { Text(strings.clearAction) }
            },
            dismissButton = { TextButton(onClick = { confirmHistory.value = false }) { Text(strings.dismissLabel) } },
        )
    }
}

/** About: the version and the disclaimer, then the player's keyboard shortcuts. */
@Composable
private fun SettingsAboutSection(strings: AppStrings) {
    Text(strings.aboutTitle, color = DesktopUiColors.text, fontWeight = FontWeight.SemiBold)
    Text(strings.aboutCardSub, color = DesktopUiColors.textDim, fontSize = 12.sp)
    Text(strings.aboutVersionFmt.format(APP_VERSION), color = DesktopUiColors.text)
    Text(strings.aboutDisclaimer, color = DesktopUiColors.textDim)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(Icons.Default.Keyboard, contentDescription = null, tint = DesktopUiColors.textDim)
        Text(strings.shortcutsTitle, color = DesktopUiColors.text, fontWeight = FontWeight.SemiBold)
    }
    Text(strings.shortcutsSub, color = DesktopUiColors.textDim, fontSize = 12.sp)
    // The keys the player binds, with the strings' names where they give one.
    listOf(
        KeyEvent.getKeyText(KeyEvent.VK_ESCAPE) to strings.scBack,
        strings.scKeySpace to strings.scPlayPause,
        "${strings.scKeyLeft} / ${strings.scKeyRight}" to strings.scSeek,
        "${strings.scKeyUp} / ${strings.scKeyDown}" to strings.scVolume,
        KeyEvent.getKeyText(KeyEvent.VK_M) to strings.scMuteToggle,
        KeyEvent.getKeyText(KeyEvent.VK_F11) to strings.scFullscreen,
    ).filter { it.second.isNotBlank() }.forEach { (keys, action) ->
        Row {
            Text(keys, color = DesktopUiColors.accent, modifier = Modifier.width(160.dp))
            Text(action, color = DesktopUiColors.text)
        }
    }
}
