/*
 * Pushes one account setting to the cloud and discards any exception the push throws.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient

internal suspend fun pushCloudSetting(accountClient: DesktopAccountClient, key: String, value: Any?) {
    runCatching { accountClient.pushAccountSetting(key, value) }
}
