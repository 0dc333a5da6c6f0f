/*
 * The PROFILES screen, also shown at start as the who's-watching picker: a tile per profile with
 * its avatar (a PIN dialog for protected ones), continue without a profile, add a profile (or the
 * premium notice once a free account has one), and a manage mode whose tiles open the editor.
 */
package com.obdadex.iptvstream.desktop.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdadex.iptvstream.desktop.DesktopUiColors
import com.obdadex.iptvstream.desktop.data.db.DesktopProfile
import com.obdadex.iptvstream.desktop.util.AppStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Who's watching. A choice (a profile, or none) runs [onDone].
 */
@Composable
internal fun DesktopProfilesScreen(profileManager: DesktopProfileManager, strings: AppStrings, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val profiles = profileManager.profiles.collectAsState()
    val active = profileManager.activeProfile.collectAsState()
    val manageModeState = remember { mutableStateOf(false) }
    val pinTargetState = remember { mutableStateOf<DesktopProfile?>(null) }
    val pinInputState = remember { mutableStateOf("") }
    val pinErrorState = remember { mutableStateOf(false) }
    val pinPurposeState = remember { mutableStateOf("") }
    val editingState = remember { mutableStateOf<DesktopProfile?>(null) }
    val showEditorState = remember { mutableStateOf(false) }
    val showPremiumGate = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Text(if (manageModeState.value) strings.manageProfiles else strings.whoIsWatching,
            color = DesktopUiColors.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(24.dp)) {
            for (p in profiles.value) {
                ProfileTile(p, profileManager.requiredPin(p).isNotEmpty(), active.value?.id == p.id, manageModeState.value, strings,
                    DesktopProfileTileAction(p, manageModeState, profileManager, pinTargetState, pinInputState, pinErrorState,
                        pinPurposeState, editingState, scope, onDone))
            }
            Column(Modifier.width(120.dp).clickable {
                // A free account keeps one profile: a second one shows the premium notice instead.
                if (profileManager.profileGateNeeded()) showPremiumGate.value = true
                else { editingState.value = null; showEditorState.value = true }
            }, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.size(96.dp).border(2.dp, DesktopUiColors.textDim, CircleShape), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Add, contentDescription = strings.addProfile, tint = DesktopUiColors.textDim, modifier = Modifier.size(40.dp))
                }
                Text(strings.addProfile, color = DesktopUiColors.textDim)
            }
        }
        if (showPremiumGate.value) {
            Row(
                Modifier.widthIn(max = 560.dp).fillMaxWidth().background(DesktopUiColors.card, RoundedCornerShape(12.dp)).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(strings.premiumTitle, color = DesktopUiColors.accent, fontWeight = FontWeight.Bold)
                    Text(strings.premiumProfiles, color = DesktopUiColors.text)
                }
                IconButton(onClick = { showPremiumGate.value = false }) {
                    Icon(Icons.Default.Close, contentDescription = strings.close, tint = DesktopUiColors.textDim)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = { manageModeState.value = !manageModeState.value },
                colors = if (manageModeState.value) ButtonDefaults.outlinedButtonColors(containerColor = DesktopUiColors.accent,
                    contentColor = Color.White) else ButtonDefaults.outlinedButtonColors()) {
                Text(strings.manageProfiles)
            }
            if (!manageModeState.value) {
                TextButton(onClick = { scope.launch { selectProfileAndDone(profileManager, onDone) } }) {
                    Text(strings.continueWithoutProfile)
                }
            }
        }
    }
    pinTargetState.value?.let { target ->
        PinDialog(profileManager, strings, scope, target, onDone, pinPurposeState, pinInputState, pinTargetState, editingState, pinErrorState)
    }
    if (showEditorState.value || editingState.value != null) {
        // After a delete the screen is the picker again, out of manage mode.
        DesktopProfileEditDialog(editingState.value, profileManager, strings, scope, showEditorState, editingState) {
            manageModeState.value = false
        }
    }
}

/** A profile's tile: avatar, name, a lock for a PIN, a kids mark; an edit mark in manage mode. */
@Composable
private fun ProfileTile(p: DesktopProfile, locked: Boolean, active: Boolean, manage: Boolean, strings: AppStrings, onClick: () -> Unit) {
    Column(Modifier.width(120.dp).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.size(96.dp).border(3.dp, if (active) DesktopUiColors.accent else Color.Transparent, CircleShape).padding(6.dp),
            contentAlignment = Alignment.Center) {
            ProfileAvatar(p.avatar, 84.dp)
            if (manage) Icon(Icons.Default.Edit, contentDescription = strings.editProfile, tint = Color.White)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(p.name, color = DesktopUiColors.text, maxLines = 1)
            if (locked) Icon(Icons.Default.Lock, contentDescription = strings.profilePinLabel, tint = DesktopUiColors.textDim, modifier = Modifier.size(14.dp))
            if (p.isKids) Icon(Icons.Default.ChildCare, contentDescription = strings.kidsProfile, tint = DesktopUiColors.textDim, modifier = Modifier.size(14.dp))
        }
    }
}

/** Asks for [target]'s PIN; OK runs verifyPinAndFinish, a refusal shows profileWrongPin. */
@Composable
private fun PinDialog(
    profileManager: DesktopProfileManager,
    strings: AppStrings,
    scope: CoroutineScope,
    target: DesktopProfile,
    onDone: () -> Unit,
    pinPurposeState: MutableState<String>,
    pinInputState: MutableState<String>,
    pinTargetState: MutableState<DesktopProfile?>,
    editingState: MutableState<DesktopProfile?>,
    pinErrorState: MutableState<Boolean>,
) {
    AlertDialog(
        onDismissRequest = { pinTargetState.value = null },
        title = { Text(target.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(pinInputState.value, { pinInputState.value = it; pinErrorState.value = false },
                    label = { PinLabel() }, singleLine = true, isError = pinErrorState.value,
                    visualTransformation = PasswordVisualTransformation())
                if (pinErrorState.value) Text(strings.profileWrongPin, color = Color(0xFFFF6B6B))
            }
        },
        confirmButton = {
            IconButton(onClick = {
                scope.launch {
                    verifyPinAndFinish(profileManager, target, onDone, pinPurposeState, pinInputState, pinTargetState, editingState, pinErrorState)
                }
            }) { Icon(Icons.Default.Check, contentDescription = strings.okLabel, tint = DesktopUiColors.accent) }
        },
        dismissButton = {
            IconButton(onClick = { pinTargetState.value = null }) { Icon(Icons.Default.Close, contentDescription = strings.cancel) }
        },
    )
}

/** Opens the PIN dialog for [profile] with [purpose], empty and without an error. */
private fun askPin(
    profile: DesktopProfile,
    purpose: String,
    pinTargetState: MutableState<DesktopProfile?>,
    pinInputState: MutableState<String>,
    pinErrorState: MutableState<Boolean>,
    pinPurposeState: MutableState<String>,
) {
    pinPurposeState.value = purpose
    pinInputState.value = ""
    pinErrorState.value = false
    pinTargetState.value = profile
}

/** A tile in manage mode: the editor opens, after the profile's PIN where it has one. */
internal fun manage(
    profileManager: DesktopProfileManager,
    pinTargetState: MutableState<DesktopProfile?>,
    pinInputState: MutableState<String>,
    pinErrorState: MutableState<Boolean>,
    pinPurposeState: MutableState<String>,
    editingState: MutableState<DesktopProfile?>,
    profile: DesktopProfile,
) {
    if (profileManager.requiredPin(profile).isEmpty()) editingState.value = profile
    else askPin(profile, "manage", pinTargetState, pinInputState, pinErrorState, pinPurposeState)
}

/** A tile in the picker: the profile is chosen, after its PIN where it has one. */
internal fun choose(
    profileManager: DesktopProfileManager,
    scope: CoroutineScope,
    pinTargetState: MutableState<DesktopProfile?>,
    pinInputState: MutableState<String>,
    pinErrorState: MutableState<Boolean>,
    pinPurposeState: MutableState<String>,
    onDone: () -> Unit,
    profile: DesktopProfile,
) {
    if (profileManager.requiredPin(profile).isNotEmpty()) {
        askPin(profile, "choose", pinTargetState, pinInputState, pinErrorState, pinPurposeState)
    } else scope.launch { if (profileManager.select(profile.id)) onDone() }
}
