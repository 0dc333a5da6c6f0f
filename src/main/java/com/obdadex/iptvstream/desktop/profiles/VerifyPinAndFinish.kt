/*
 * Handles PIN entry: in "manage" mode it verifies the PIN and opens the editor; otherwise it
 * selects the profile with that PIN and finishes.
 */
package com.obdadex.iptvstream.desktop.profiles

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.db.DesktopProfile

internal suspend fun verifyPinAndFinish(
    profileManager: DesktopProfileManager,
    target: DesktopProfile,
    onDone: () -> Unit,
    pinPurposeState: MutableState<String>,
    pinInputState: MutableState<String>,
    pinTargetState: MutableState<DesktopProfile?>,
    editingState: MutableState<DesktopProfile?>,
    pinErrorState: MutableState<Boolean>,
) {
    if (pinPurposeState.value == "manage") {
        if (profileManager.verifyPin(target.id, pinInputState.value)) {
            pinTargetState.value = null
            editingState.value = target
        } else pinErrorState.value = true
        return
    }
    // select checks the PIN and switches profile in one call; a false result raises the error
    // flag.
    if (profileManager.select(target.id, pinInputState.value)) {
        pinTargetState.value = null
        onDone()
    } else pinErrorState.value = true
}
