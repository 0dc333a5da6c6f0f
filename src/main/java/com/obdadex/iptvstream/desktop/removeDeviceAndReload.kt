/*
 * Asks the account client to remove one device by its id and, only on success, reloads the whole
 * device list from the client.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient

internal suspend fun removeDeviceAndReload(
    accountClient: DesktopAccountClient,
    d: DesktopAccountClient.DeviceInfo,
    deviceList: MutableState<List<DesktopAccountClient.DeviceInfo>>,
) {
    // A failed removal leaves the list unchanged.
    if (accountClient.removeDevice(d.id)) {
        deviceList.value = accountClient.devices()
    }
}
