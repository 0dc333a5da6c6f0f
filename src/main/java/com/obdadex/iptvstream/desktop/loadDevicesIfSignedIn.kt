/*
 * Refreshes the shown device list from the account client, but only when the current account state
 * reports a signed-in user.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient

internal suspend fun loadDevicesIfSignedIn(
    accountClient: DesktopAccountClient,
    accState: State<DesktopAccountClient.AccountState>,
    deviceList: MutableState<List<DesktopAccountClient.DeviceInfo>>,
) {
    // When signed out, the list keeps its previous value.
    if (accState.value.signedIn) {
        deviceList.value = accountClient.devices()
    }
}
