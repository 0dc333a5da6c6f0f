/*
 * Applies cloud settings once per sign-in, keeping the previous sign-in flag in a shared mutable
 * reference so it survives between emissions.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class AccountSettingsCollector(
    private val wasSignedIn: Ref.BooleanRef,
    private val scope: CoroutineScope,
    private val accountClient: DesktopAccountClient,
    private val applyCloudSettings: (Map<String, Any?>) -> Unit,
) : FlowCollector<DesktopAccountClient.AccountState> {

    override suspend fun emit(value: DesktopAccountClient.AccountState) {
        // Pull cloud settings only on the transition from signed out to signed in
        if (!wasSignedIn.element && value.signedIn) {
            // Any exception from the pull is swallowed, so a failed pull skips applying and the
            // flag update below still runs.
            scope.runCatching {
                val cloud = accountClient.pullAccountSettings()
                if (cloud != null) applyCloudSettings(cloud)
            }
        }
        // This is updated on every emission: signed out then signed in pulls, while signed in
        // twice does not.
        wasSignedIn.element = value.signedIn
    }
}
