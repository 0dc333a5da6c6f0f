/*
 * Requests a pairing code and shows it through thisCode while waiting for confirmation, then hides
 * the code again whether or not pairing succeeded.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.util.AppStrings

internal suspend fun desktopAccountPairingAction(
    accountClient: DesktopAccountClient,
    strings: AppStrings,
    thisCode: MutableState<String>,
    accMsg: MutableState<String>,
    accMsgIsError: MutableState<Boolean>
) {
    // If no code is returned, the action ends silently and leaves the messages and thisCode
    // untouched.
    val code = accountClient.createPairingCode() ?: return
    thisCode.value = code
    // Waits with the default timeout until another device confirms the code
    val paired = accountClient.awaitPairing(code)
    // A failed wait sets no message.
    if(paired) { accMsg.value = strings.pairSuccess; accMsgIsError.value = false }
    thisCode.value = ""
}
