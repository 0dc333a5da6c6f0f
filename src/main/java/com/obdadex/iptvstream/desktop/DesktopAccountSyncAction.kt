/*
 * Reconciles the account's sources with the local database, reports how many were added, and
 * notifies the caller only when something was added.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppStrings

internal suspend fun desktopAccountSyncAction(
    accountClient: DesktopAccountClient,
    db: DesktopDatabase,
    strings: AppStrings,
    onSourceChanged: (String)->Unit,
    accMsg: MutableState<String>,
    accMsgIsError: MutableState<Boolean>
) {
    // A null result ends the action with no message, so a failed reconcile leaves the previous
    // message on screen.
    val added = desktopReconcileSources(accountClient, db) ?: return
    // For example, three added sources format syncDoneFmt with 3.
    accMsg.value = strings.syncDoneFmt.format(added); accMsgIsError.value = false
    if(added > 0) onSourceChanged("")
}
