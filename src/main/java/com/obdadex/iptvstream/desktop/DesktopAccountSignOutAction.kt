/*
 * Signs the account out, then empties the device list so the screen shows no devices from the
 * ended session.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient

internal suspend fun desktopAccountSignOutAction(
    accountClient: DesktopAccountClient,
    deviceList: MutableState<List<DesktopAccountClient.DeviceInfo>>
) {
    accountClient.signOut()
    deviceList.value = emptyList()
}
