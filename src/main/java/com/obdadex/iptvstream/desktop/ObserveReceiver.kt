/*
 * Collects account state, starting or stopping the receiver on each emission, and suspends until
 * collection ends.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import kotlinx.coroutines.CoroutineScope

suspend fun observeReceiver(accountClient: DesktopAccountClient, appScope: CoroutineScope) {
    accountClient.state.collect(AccountReceiverCollector(accountClient, appScope))
}
