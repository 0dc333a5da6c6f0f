/*
 * Uploads one list of channel maps to the cloud account, and only when the account is signed in.
 * Any error is caught and dropped.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.State
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopProfile

suspend fun pushLists(accountClient: DesktopAccountClient, items: List<Map<String, Any?>>, id: String, name: String, activeProfile: State<DesktopProfile?>) {
    runCatching {
        if (!accountClient.state.value.signedIn) return@runCatching
        // Each item's index becomes its order field. A missing logo or epgId is sent as an empty
        // string.
        val cloudItems = items.mapIndexed { i, item ->
            DesktopAccountClient.CloudListItem(item["url"].toString(), item["name"].toString(), item["logo"]?.toString() ?: "", item["epgId"]?.toString() ?: "", i)
        }
        // With no active profile, the profile id is sent as an empty string.
        accountClient.pushLists(listOf(DesktopAccountClient.CloudList(id, name, 0, cloudItems, System.currentTimeMillis(), false)), profile = activeProfile.value?.id ?: "")
    }
}
