/*
 * Saves the profile editor's fields, creating a profile when cur is null and updating cur
 * otherwise, then closes the editor in both cases.
 */
package com.obdadex.iptvstream.desktop.profiles

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.db.DesktopProfile

internal suspend fun saveDesktopProfile(
    cur: DesktopProfile?,
    profileManager: DesktopProfileManager,
    name: String,
    avatar: String,
    kids: Boolean,
    pin: String,
    removePin: Boolean,
    showEditorState: MutableState<Boolean>,
    editingState: MutableState<DesktopProfile?>,
) {
    if (cur == null) {
        // A blank PIN becomes null, so a new profile without a typed PIN gets none.
        profileManager.create(pin.ifBlank { null }, kids, name, avatar)
        showEditorState.value = false
        editingState.value = null
        return
    }
    // Only name, avatar and kids change; copy keeps cur's other fields.
    profileManager.update(cur.copy(name = name, avatar = avatar, isKids = kids))
    // removePin overrides any typed PIN; a blank PIN leaves the stored one unchanged.
    if (removePin) profileManager.setPin(cur.id, null)
    else if (pin.isNotBlank()) profileManager.setPin(cur.id, pin)
    showEditorState.value = false
    editingState.value = null
}
