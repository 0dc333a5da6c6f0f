/*
 * Redeems the typed premium code and reports the result in the shared message and error-flag
 * states.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.util.AppStrings

internal suspend fun desktopAccountRedeemAction(
    accountClient: DesktopAccountClient,
    strings: AppStrings,
    premCode: MutableState<String>,
    accMsg: MutableState<String>,
    accMsgIsError: MutableState<Boolean>
) {
    val ok = accountClient.redeemCode(premCode.value)
    accMsg.value = if(ok) strings.premiumActive else strings.premiumInvalid
    accMsgIsError.value = !ok
    // The input is cleared after every attempt, successful or not, so a rejected code must be
    // typed again.
    premCode.value = ""
}
