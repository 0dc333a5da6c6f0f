/*
 * Tells a signed-in account that one playlist was deleted, silently discarding any failure.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.State

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopProfile

internal suspend fun pushDeletedListToAccount(
    accountClient: DesktopAccountClient,
    delId: String,
    activeProfile: State<DesktopProfile?>,
) {
    runCatching {
        if (accountClient.state.value.signedIn) {
            val del = listOf(delId)
            // Without an active profile an empty id is sent; the push still happens.
            val profileId = activeProfile.value?.id ?: ""
            // Nothing is added; only the deleted id is sent.
            accountClient.pushLists(emptyList(), del, profileId)
        }
    }
}
