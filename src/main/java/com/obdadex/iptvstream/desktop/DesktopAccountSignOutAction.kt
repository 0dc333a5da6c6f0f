/*
 * Signs the account out, then empties the device list so the screen shows no devices from the
 * ended session.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.profiles.DesktopProfileManager

internal suspend fun desktopAccountSignOutAction(
    accountClient: DesktopAccountClient,
    profileManager: DesktopProfileManager,
    deviceList: MutableState<List<DesktopAccountClient.DeviceInfo>>
) {
    accountClient.signOut()
    // The local profile copy belongs to the account that signed out.
    profileManager.clearLocal()
    deviceList.value = emptyList()
}
