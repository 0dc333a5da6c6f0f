/*
 * Keeps the account receiver running only while a signed-in premium user is present.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class AccountReceiverCollector(
    private val accountClient: DesktopAccountClient,
    private val appScope: CoroutineScope,
) : FlowCollector<DesktopAccountClient.AccountState> {

    override suspend fun emit(value: DesktopAccountClient.AccountState) {
        // A null user counts as not premium, and every other state calls stopReceiver on each
        // emission.
        if (value.signedIn && value.user?.premium == true) {
            accountClient.startReceiver(appScope)
        } else {
            accountClient.stopReceiver()
        }
    }
}
