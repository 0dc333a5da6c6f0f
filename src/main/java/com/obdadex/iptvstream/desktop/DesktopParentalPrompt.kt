/*
 * The parental PIN prompt over every screen: it shows while the parental guard holds a play, and
 * the right PIN plays it. Wrong answers count toward the PIN throttle, whose wait it counts down.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obdadex.iptvstream.desktop.util.AppStrings

/** Asks for the parental PIN while [app] holds a play; dismissing it drops the play. */
@Composable
internal fun DesktopParentalPrompt(app: DesktopAppState, strings: AppStrings) {
    val pending = app.pendingParentalPlay.value ?: return
    val tick = remember { mutableIntStateOf(0) }
    val pin = remember(pending) { mutableStateOf("") }
    val answer = remember(pending) { mutableStateOf("") }
    // The tick measures the throttle's wait again every half second while the prompt is up.
    LaunchedEffect(pending) { parentalPromptLoop(app.pendingParentalPlay, tick) }
    val waitMs = tick.intValue.let { app.pinThrottle.remainingMs() }
    val note = if (waitMs > 0) strings.pinAttemptsWaitFmt.format((waitMs + 999) / 1000) else answer.value
    // While the throttle blocks, its counted-down wait shows instead of the answer's.
    val submit = {
        answer.value = app.answerParentalPin(pin.value, strings).takeUnless { app.pinThrottle.isBlocked() }.orEmpty()
        pin.value = ""
    }
    AlertDialog(
        onDismissRequest = { app.pendingParentalPlay.value = null },
        title = { Text(strings.settingsSecParental) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(pin.value, { value -> pin.value = value.filter { it.isDigit() }.take(4) },
                    label = { Text(strings.pinCurrentLabel) }, leadingIcon = { FieldIcon(Icons.Default.Lock, strings.pinCurrentLabel) },
                    visualTransformation = PasswordVisualTransformation(), singleLine = true)
                if (note.isNotBlank()) Text(note, color = DesktopUiColors.accent)
            }
        },
        confirmButton = { TextButton(onClick = submit, enabled = waitMs == 0L && pin.value.isNotEmpty()) { Text(strings.playAction) } },
        dismissButton = { TextButton(onClick = { app.pendingParentalPlay.value = null }) { Text(strings.dismissLabel) } },
    )
}
