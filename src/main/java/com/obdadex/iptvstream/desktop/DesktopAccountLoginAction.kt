/*
 * Runs one login attempt from the form fields and writes its outcome into the shared message and
 * error-flag states that the account screen reads.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.util.AppStrings

internal suspend fun desktopAccountLoginAction(
    accountClient: DesktopAccountClient,
    userField: MutableState<String>,
    passField: MutableState<String>,
    strings: AppStrings,
    accMsg: MutableState<String>,
    accMsgIsError: MutableState<Boolean>
) {
    val user = userField.value
    val pass = passField.value
    // A null result means success; this action passes false as the third argument, where the
    // trusted variant passes true.
    val err = accountClient.loginDetailed(user, pass, false)
    accMsg.value = authErrorText(strings, err)
    accMsgIsError.value = err != null
    // On success the password and the message are cleared
    if(err == null) { passField.value = ""; accMsg.value = "" }
}
