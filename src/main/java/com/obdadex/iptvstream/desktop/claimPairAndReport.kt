/*
 * Sends the typed pairing code to the account client, maps the result string to a user-facing
 * message with an error flag, then clears the code field.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.util.AppStrings

internal suspend fun claimPairAndReport(
    accountClient: DesktopAccountClient,
    strings: AppStrings,
    codeField: MutableState<String>,
    accMsg: MutableState<String>,
    accMsgIsError: MutableState<Boolean>,
) {
    val res = accountClient.claimPair(codeField.value)
    // Any result other than "ok" or "premium_required" falls back to the generic auth-failed text.
    accMsg.value = when (res) {
        "ok" -> strings.pairSuccess
        "premium_required" -> strings.premiumRemote
        else -> strings.authFailed
    }
    accMsgIsError.value = res != "ok"
    codeField.value = ""
}
