/*
 * Handles each account state emission; a signed-out state clears the refs. Shared refs carry progress
 * across emissions. Profiles merge from the cloud at most once, and profile data syncs again only
 * when the active profile id changes.
 * Each sign-in starts both afresh, after the account's sources are reconciled with the local
 * ones, so a favourite finds the source its link is rebuilt from.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.State
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.db.DesktopProfile
import com.obdadex.iptvstream.desktop.profiles.DesktopProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Reacts to account state changes while signed in: merges the profiles from the
 * cloud once, then syncs the data of the active profile once per profile id.
 */
internal class AccountStateCollector(
    val profilesMerged: Ref.BooleanRef,
    val profileManager: DesktopProfileManager,
    val dataSyncedProfile: Ref.ObjectRef<String?>,
    val activeProfile: State<DesktopProfile?>,
    val accountClient: DesktopAccountClient,
    val db: DesktopDatabase,
    /** Told when the sign-in's reconcile added a source, so the active playlist is read again. */
    val onSourceChanged: (String) -> Unit = {},
) : FlowCollector<DesktopAccountClient.AccountState> {
    override suspend fun emit(value: DesktopAccountClient.AccountState) {
        if (!value.signedIn) {
            profilesMerged.element = false
            dataSyncedProfile.element = null
            return
        }
        if (!profilesMerged.element) {
            if ((runCatching { desktopReconcileSources(accountClient, db) }.getOrNull() ?: 0) > 0) onSourceChanged("")
            // The flag is set before the call, so a later emission never starts a second merge,
            // even if syncFromCloud throws.
            profilesMerged.element = true
            profileManager.syncFromCloud()
        }
        val pid = activeProfile.value?.id ?: ""
        // Data for this profile was already synced.
        if (dataSyncedProfile.element == pid) return
        // The id is recorded before syncing. Going from A to B and back to A syncs A again, while
        // repeated states for the same id do not.
        dataSyncedProfile.element = pid
        // The sync runs on the IO dispatcher, and emit suspends until it finishes.
        withContext(Dispatchers.IO) {
            syncProfileData(accountClient, pid, db)
        }
    }
}
