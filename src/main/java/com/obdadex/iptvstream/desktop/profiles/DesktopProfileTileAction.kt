/*
 * Click handler for a profile tile that sends the click to manage or to choose, passing along the
 * shared PIN, editing and scope state those functions read and write.
 */
package com.obdadex.iptvstream.desktop.profiles

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.db.DesktopProfile
import kotlinx.coroutines.CoroutineScope

internal class DesktopProfileTileAction(
    val profile: DesktopProfile,
    val manageModeState: MutableState<Boolean>,
    val profileManager: DesktopProfileManager,
    val pinTargetState: MutableState<DesktopProfile?>,
    val pinInputState: MutableState<String>,
    val pinErrorState: MutableState<Boolean>,
    val pinPurposeState: MutableState<String>,
    val editingState: MutableState<DesktopProfile?>,
    val scope: CoroutineScope,
    val onDone: () -> Unit,
) : Function0<Unit> {
    override operator fun invoke() {
        // manageModeState is read at click time rather than at construction, so turning manage
        // mode on or off affects tiles that already exist.
        if (manageModeState.value) manage(profileManager, pinTargetState, pinInputState, pinErrorState, pinPurposeState, editingState, profile)
         else choose(profileManager, scope, pinTargetState, pinInputState, pinErrorState, pinPurposeState, onDone, profile)
    }
}
