/*
 * Runs an online subtitle search, raising onlineBusy while it runs and storing the results in
 * onlineSubs.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient

internal suspend fun showDesktopTrackDialogSubs(
    onlineBusy: MutableState<Boolean>,
    subsSearch: suspend () -> List<DesktopAccountClient.OnlineSub>,
    onlineSubs: MutableState<List<DesktopAccountClient.OnlineSub>>,
) {
    onlineBusy.value = true
    // Any failure becomes an empty list, so the busy flag below is always cleared.
    onlineSubs.value = runCatching { subsSearch() }.getOrElse { emptyList() }
    onlineBusy.value = false
}
