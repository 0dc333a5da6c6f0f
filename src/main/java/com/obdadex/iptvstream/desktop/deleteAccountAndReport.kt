/*
 * Deletes the account while a busy flag is raised, then closes the confirmation state and reports
 * success or failure through the shared message and error flag.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.util.AppStrings

internal suspend fun deleteAccountAndReport(
    accountClient: DesktopAccountClient,
    strings: AppStrings,
    deleteBusy: MutableState<Boolean>,
    deleteConfirm: MutableState<Boolean>,
    accMsg: MutableState<String>,
    accMsgIsError: MutableState<Boolean>,
) {
    deleteBusy.value = true
    val ok = accountClient.deleteAccount()
    // Reached only if deleteAccount returns normally; if it throws, the busy flag stays true.
    deleteBusy.value = false
    deleteConfirm.value = false
    accMsg.value = if (ok) strings.deleteAccountDone else strings.deleteAccountFailed
    accMsgIsError.value = !ok
}
