/*
 * Runs the same login flow as the plain action, but with the client's third argument set to true,
 * and writes the outcome into the shared message and error-flag states.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.util.AppStrings

internal suspend fun desktopAccountLoginTrustedAction(
    accountClient: DesktopAccountClient,
    userField: MutableState<String>,
    passField: MutableState<String>,
    strings: AppStrings,
    accMsg: MutableState<String>,
    accMsgIsError: MutableState<Boolean>
) {
    val user = userField.value
    val pass = passField.value
    val err = accountClient.loginDetailed(user, pass, true)
    accMsg.value = authErrorText(strings, err)
    // Any non-null error flags the message as an error, and the success branch below then blanks
    // the message.
    accMsgIsError.value = err != null
    // On success the password and the message are cleared
    if(err == null) { passField.value = ""; accMsg.value = "" }
}
