/*
 * Keeps viewer profiles in the local DesktopDatabase, exposes them and the current selection as
 * StateFlows, and keeps them in step with the account's cloud copy. restore() loads the rows and
 * the saved "active_profile_id" pointer first. After each change, refresh() and
 * applyActivePointer() work out the active profile again from that pointer. Switching takes a
 * mutex, checks the PIN, writes the outgoing profile's global settings into its blob, then copies
 * the incoming profile's values into global settings. Edits are stamped with the current time and
 * pushed, syncFromCloud merges both ways with the newer timestamp winning, and uploads never carry
 * the pin or parentalPin keys.
 */
package com.obdadex.iptvstream.desktop.profiles

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdadex.iptvstream.desktop.account.DesktopAccountBridge
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.db.DesktopProfile
import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import java.lang.reflect.Type
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DesktopProfileManager(
    private val db: DesktopDatabase,
    private val accountClient: DesktopAccountClient,
) {
    companion object {
        /**
         * Stored as the pointer when the user explicitly picks no profile. restore() counts it as
         * a choice, while an empty pointer means nothing has been chosen yet.
         */
        const val NO_PROFILE = "-"
        const val KEY_ACTIVE = "active_profile_id"
        // Global settings that each profile overlays when it is selected.
        val PROFILE_SETTINGS_KEYS = listOf(
            "theme", "themeMode", "backgroundStyle", "appLanguage", "defaultScreen",
            "autoPlayNextEpisode", "autoRetry", "introSkipSecs", "preferredAspectRatio",
            "audioBoost", "parentalEnabled", "parentalPin",
        )

        // Keys that exist locally only: stripped before upload and kept over
        // incoming cloud rows by syncFromCloud().
        val LOCAL_ONLY_SETTING_KEYS = setOf("pin", "parentalPin")
        // Keys ignored in settings that arrive from the cloud.
        private val REMOTE_DROP_SETTING_KEYS = setOf("parentalPin", "parentalPinHash")
    }

    private val gson = Gson()
    /**
     * Gson parses blobs through this type, so a JSON number comes back as a Double.
     */
    private val mapType: Type = object : TypeToken<Map<String, Any?>>() {}.type

    /**
     * Shared by select() and verifyPin(), so the PIN throttle counters below are only changed
     * while this lock is held.
     */
    private val switchMutex = Mutex()

    // PIN-verify brute-force throttle: 5 fails → 30 s lockout.
    private var pinFails = 0
    /**
     * While now is below this, every PIN attempt is refused without being counted. It is not
     * cleared on expiry, only compared.
     */
    private var pinLockedUntil = 0L
    private fun pinThrottleBlocked(now: Long = System.currentTimeMillis()): Boolean = now < pinLockedUntil
    /**
     * Trace: the fifth consecutive failure sets pinFails back to 0 and pinLockedUntil to now +
     * 30000. Failures then count from zero again once the lockout passes.
     */
    private fun recordPinFail(now: Long = System.currentTimeMillis()) {
        pinFails += 1
        if (pinFails >= 5) {
            pinFails = 0
            pinLockedUntil = now + 30_000
        }
    }
    /**
     * Called on a correct PIN, so a success wipes both the count and any lockout.
     */
    private fun resetPinThrottle() {
        pinFails = 0
        pinLockedUntil = 0L
    }

    val isPremium: Boolean get() = accountClient.isPremium()

    /** True when the gate + profile limit apply (Free account). */
    fun profileGateNeeded(): Boolean = _profiles.value.size >= 1 && !accountClient.isPremium()

    /**
     * Replaced as a whole from db.profiles() by restore() and refresh(); clearLocal() empties it.
     */
    private val _profiles = MutableStateFlow<List<DesktopProfile>>(emptyList())
    val profiles: StateFlow<List<DesktopProfile>> = _profiles.asStateFlow()

    /**
     * Null when no profile is active: nothing chosen, NO_PROFILE, or a pointer whose id is not in
     * _profiles.
     */
    private val _activeProfile = MutableStateFlow<DesktopProfile?>(null)
    val activeProfile: StateFlow<DesktopProfile?> = _activeProfile.asStateFlow()

    // Whether a profile (or "no profile") has been chosen. Restored from the
    // saved "active_profile_id" setting.
    private val _profileChosen = MutableStateFlow(false)
    /**
     * Set by restore(), select() (a choice was made) and clearLocal().
     */
    val profileChosen: StateFlow<Boolean> = _profileChosen.asStateFlow()

    /** Load profiles + the last saved selection, and seed the bridge. */
    suspend fun restore() = withContext(Dispatchers.IO) {
        _profiles.value = db.profiles()
        val saved = db.getSetting(KEY_ACTIVE)
        // A saved "-" counts as chosen; null or "" does not.
        _profileChosen.value = !saved.isNullOrEmpty()
        applyActivePointer(saved)
    }

    private fun applyActivePointer(saved: String?) {
        // Null, blank and NO_PROFILE all become a null id, so they end with no active profile.
        val id = saved?.takeIf { it.isNotBlank() && it != NO_PROFILE }
        // Looks the id up in the in-memory list, so _profiles must be loaded first; restore() and
        // refresh() set it on the line before.
        val profile = id?.let { wanted -> _profiles.value.firstOrNull { it.id == wanted } }
        _activeProfile.value = profile
        // The same id goes to the database and the bridge, with "" meaning none. For example, a
        // pointer of "-" yields "" in both.
        db.setActiveProfileId(profile?.id ?: "")
        DesktopAccountBridge.activeProfileId = profile?.id ?: ""
    }

    /**
     * The PIN this profile must match: a hashed profile PIN (`pinHash`) wins;
     * otherwise the plain `pin` setting. Empty = no PIN.
     */
    fun requiredPin(p: DesktopProfile): String {
        val s = settingsMapOf(p)
        // A non-empty pinHash wins. With {"pinHash":"","pin":"1234"} the result is "1234", and
        // with neither key it is "".
        s["pinHash"]?.toString()?.takeIf { it.isNotEmpty() }?.let { return it }
        return s["pin"]?.toString() ?: ""
    }

    suspend fun refresh() = withContext(Dispatchers.IO) {
        // Reloads the list and re-resolves the pointer, but leaves profileChosen untouched.
        _profiles.value = db.profiles()
        applyActivePointer(db.getSetting(KEY_ACTIVE))
    }

    /**
     * Pull the account's synced profiles into the local DB (newest wins by
     * timestamp), push local rows that are newer, and refresh the active pointer.
     */
    suspend fun syncFromCloud() = withContext(Dispatchers.IO) {
        // When signed out this returns before refresh() and before the stale-pointer check further
        // down.
        if (!accountClient.state.value.signedIn) return@withContext
        try {
            val remote = accountClient.cloudProfiles()
            // Includes tombstoned rows so local deletes are compared against remote rows too.
            val localById = db.profiles(includeRemoved = true).associateBy { it.id }
            for (r in remote) {
                val l = localById[r.id]
                // The remote row is applied only if it is unknown locally or strictly newer; equal
                // timestamps keep the local row.
                if (l == null || r.at > l.at) {
                    val remoteSettings = r.settings?.filterKeys { it !in REMOTE_DROP_SETTING_KEYS }
                    // The local row keeps its own pin and parentalPin; a local blob that fails to
                    // parse keeps none.
                    val localPins = l?.settings
                        ?.runCatching { gson.fromJson<Map<String, Any?>>(this, mapType) }
                        ?.getOrNull()
                        ?.filterKeys { it in LOCAL_ONLY_SETTING_KEYS }
                    // Map plus lets the right side win, so the local pins override remote keys
                    // with the same name. For example, remote {"theme":"dark"} with local
                    // {"pin":"1234","theme":"light"} gives {"theme":"dark","pin":"1234"}.
                    val mergedSettings = (remoteSettings ?: emptyMap()) + (localPins ?: emptyMap())
                    // The remote at and removed are copied as they are, so a remote tombstone
                    // lands locally as removed.
                    db.upsertProfile(
                        DesktopProfile(
                            id = r.id,
                            name = r.name,
                            avatar = r.avatar,
                            isKids = r.isKids,
                            settings = mergedSettings.takeIf { it.isNotEmpty() }?.let(gson::toJson),
                            at = r.at,
                            removed = r.removed,
                        ),
                    )
                }
            }
            // Migrate any plain PINs before pushing: the cloud never receives
            // plaintext pin/parentalPin, only hashed profile protection.
            migratePlainPins(push = false)
            // Bidirectional sync: push local rows (including deletes) that the
            // server hasn't seen or that are newer than the server's.
            val remoteById = remote.associateBy { it.id }
            val push = mutableListOf<DesktopAccountClient.CloudProfile>()
            val deletes = mutableListOf<String>()
            // The rows are read again after the merge and migration. A row whose pin
            // migratePlainPins just rewrote now carries a newer at, so it lands in the push list.
            for (l in db.profiles(includeRemoved = true)) {
                val r = remoteById[l.id]
                when {
                    // A delete is sent if the server lacks the row, has an older one, or still
                    // holds it live.
                    l.removed -> {
                        // Push the delete unless the server already has it at least as new.
                        if (r == null || l.at > r.at || !r.removed) deletes += l.id
                    }
                    // A live row goes up when the server lacks it or has an older copy; toCloud()
                    // strips the local-only keys first.
                    r == null || l.at > r.at -> push += l.toCloud()
                    // else: server is newer; its row was already applied above.
                }
            }
            // No request is made when there is nothing to send.
            if (push.isNotEmpty() || deletes.isNotEmpty()) {
                accountClient.pushProfiles(push, deletes)
            }
        } catch (e: Throwable) {
            // Keep the local cache.
        }
        // This runs even after a failed sync, so any rows upserted before the failure show up.
        refresh()
        // Drop a remembered selection whose profile no longer exists.
        val activeId = db.getSetting(KEY_ACTIVE)
        if (!activeId.isNullOrEmpty() && activeId != NO_PROFILE) {
            // A pointer to a missing or removed profile is reset to "", not to NO_PROFILE, so a
            // later restore() reports that nothing is chosen.
            val stillThere = db.profileById(activeId)?.let { !it.removed } ?: false
            if (!stillThere) {
                db.setSetting(KEY_ACTIVE, "")
                applyActivePointer("")
            }
        }
    }

    suspend fun create(name: String, avatar: String, isKids: Boolean, pin: String? = null): DesktopProfile =
        withContext(Dispatchers.IO) {
            // A blank or null pin gives a null blob. Otherwise the blob holds only pinHash and
            // never the plain PIN.
            val blob = if (pin.isNullOrBlank()) null
                else gson.toJson(mapOf("pinHash" to DesktopPins.hashPin(pin)))
            val now = System.currentTimeMillis()
            val profile = DesktopProfile(
                id = UUID.randomUUID().toString(),
                name = name,
                avatar = avatar,
                isKids = isKids,
                settings = blob,
                at = now,
                removed = false,
            )
            db.upsertProfile(profile)
            // This does not reload _profiles, so the new row shows in the flow only after
            // refresh() or another reload.
            pushProfile(profile)
            profile
        }

    /**
     * Creates a profile on the IO dispatcher. A non-blank PIN is stored only as a salted hash in the
     * settings JSON, kids profiles get parental control enabled, and a blank name falls back to the
     * localized default. The profile is saved, then pushed, and then the manager is refreshed.
     */
    suspend fun create(pin: String?, isKids: Boolean, name: String, avatar: String): DesktopProfile = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val settings = LinkedHashMap<String, Any?>()
        if (!pin.isNullOrBlank()) settings["pinHash"] = DesktopPins.hashPin(pin)
        if (isKids) {
            settings["parentalEnabled"] = "true"
            // A kids profile without its own PIN gets an empty parentalPin, which parentalPinSet
            // treats as not set.
            if (pin.isNullOrBlank()) settings["parentalPin"] = ""
        }
        val p = DesktopProfile(
            id = UUID.randomUUID().toString(),
            name = name.trim().ifBlank { desktopAppStrings().defaultProfileName },
            avatar = avatar,
            isKids = isKids,
            settings = if (settings.isEmpty()) null else gson.toJson(settings),
            at = now,
            false,
        )
        db.upsertProfile(p)
        // The very first profile takes over the empty-profile history/favorites/lists so nothing is lost.
        if (db.profiles().size == 1) {
            db.reassignHistory("", p.id); db.reassignFavorites("", p.id); db.reassignCustomLists("", p.id)
        }
        pushProfile(p)
        refresh()
        p
    }

    /** Store an edited profile and push it to the account. */
    suspend fun update(p: DesktopProfile) = withContext(Dispatchers.IO) {
        // The fresh timestamp makes this row beat an older server copy at the next sync.
        val stamped = p.copy(at = System.currentTimeMillis())
        db.upsertProfile(stamped)
        pushProfile(stamped)
        refresh()
    }

    /** Merge scalar settings (e.g. the kid bounds) into a profile. */
    suspend fun updateSettings(profileId: String, patch: Map<String, Any?>) = withContext(Dispatchers.IO) {
        // An unknown id is ignored silently.
        val cur = db.profileById(profileId) ?: return@withContext
        val map = settingsMapOf(cur).toMutableMap()
        // Patch keys overwrite existing keys. A null value is left out by Gson's default
        // serialization, so it effectively removes the key.
        map.putAll(patch)
        val now = System.currentTimeMillis()
        db.updateProfileSettings(profileId, gson.toJson(map), now)
        db.profileById(profileId)?.let { pushProfile(it.copy(at = now)) }
        refresh()
    }

    /**
     * Profile-scoped PIN: stores `pinHash` and drops any legacy plain `pin`.
     * Blank/null clears it.
     */
    suspend fun setPin(profileId: String, pin: String?) = withContext(Dispatchers.IO) {
        val cur = db.profileById(profileId) ?: return@withContext
        val map = settingsMapOf(cur).toMutableMap()
        // A blank or null pin removes both forms, leaving the profile without a PIN.
        if (pin.isNullOrBlank()) {
            map.remove("pin")
            map.remove("pinHash")
        } else {
            map["pinHash"] = DesktopPins.hashPin(pin)
            map.remove("pin")
        }
        val now = System.currentTimeMillis()
        db.updateProfileSettings(profileId, gson.toJson(map), now)
        db.profileById(profileId)?.let { pushProfile(it.copy(at = now)) }
        refresh()
    }

    /**
     * Migrate any plain `settings.pin` to `pinHash`: drop the plaintext we still
     * hold and upgrade PINs that arrived plaintext from the server. [push] syncs
     * the cleaned rows back to the account.
     */
    private suspend fun migratePlainPins(push: Boolean) {
        for (p in db.profiles(includeRemoved = true)) {
            // Tombstoned rows are skipped and keep whatever they hold.
            if (p.removed) continue
            val map = settingsMapOf(p).toMutableMap()
            // Only rows that still have a pin key are rewritten, so rows without one keep their
            // timestamp.
            if (!map.containsKey("pin")) continue
            val plain = map.remove("pin")?.toString().orEmpty()
            // An existing pinHash is kept. Trace: {"pin":"1234"} becomes
            // {"pinHash":hashPin("1234")}, while {"pin":"5678","pinHash":X} becomes {"pinHash":X}.
            if (map["pinHash"] == null && plain.isNotBlank()) {
                map["pinHash"] = DesktopPins.hashPin(plain)
            }
            val now = System.currentTimeMillis()
            // The timestamp moves to now, so the cleaned row is newer than the server's and a
            // later sync pushes it.
            db.updateProfileSettings(p.id, gson.toJson(map), now)
            if (push) db.profileById(p.id)?.let { pushProfile(it.copy(at = now)) }
        }
    }

    suspend fun remove(profileId: String) = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Marked as removed rather than deleted, so syncFromCloud can still push the delete.
        db.markProfileRemoved(profileId, now)
        // Clear the remembered selection if it pointed at the removed profile.
        if (db.getSetting(KEY_ACTIVE) == profileId) db.setSetting(KEY_ACTIVE, "")
        // Tried even when signed out, and a failure is ignored. The tombstone stays, so the next
        // sync sends the delete again.
        runCatching {
            accountClient.pushProfiles(emptyList(), listOf(profileId))
        }
        // Re-reads the pointer too, so deleting the chosen profile makes the picker due again.
        restore()
        if (_activeProfile.value?.id == profileId) applyActivePointer("")
    }

    /** Check a profile's PIN without switching (for the "switch profile" challenge). */
    suspend fun verifyPin(id: String, pin: String?): Boolean = switchMutex.withLock {
        // A missing or removed profile fails the check.
        val target = db.profileById(id)?.takeIf { !it.removed } ?: return@withLock false
        val settings = settingsMapOf(target)
        // A profile with no PIN passes without touching the throttle.
        if (!DesktopPins.hasProfilePin(settings)) return@withLock true
        val now = System.currentTimeMillis()
        // During a lockout even the right PIN is refused.
        if (pinThrottleBlocked(now)) return@withLock false
        if (DesktopPins.verifyProfilePin(pin, settings)) {
            resetPinThrottle()
            // Success migrates plain PINs on every profile and pushes them, not only on this one.
            migratePlainPins(push = true)
            true
        } else {
            recordPinFail(now)
            false
        }
    }

    // Serialized by switchMutex so two switches can't interleave.
    // null = "no profile".
    suspend fun select(id: String?, pin: String? = null): Boolean = switchMutex.withLock {
        // A null id stands for the "no profile" choice and gives a null target.
        val target = id?.let { db.profileById(it) }?.takeIf { !it.removed }
        // A given id with no live profile is refused; a null id is the
        // "no profile" choice.
        if (id != null && target == null) return@withLock false
        if (target != null) {
            val settings = settingsMapOf(target)
            if (DesktopPins.hasProfilePin(settings)) {
                val now = System.currentTimeMillis()
                // The throttle is shared with verifyPin() and across all profiles.
                if (pinThrottleBlocked(now)) return@withLock false
                if (!DesktopPins.verifyProfilePin(pin, settings)) {
                    recordPinFail(now)
                    return@withLock false
                }
                resetPinThrottle()
                migratePlainPins(push = true)
            }
        }
        // Persist the current values of PROFILE_SETTINGS_KEYS back onto the
        // outgoing profile before switching.
        persistActiveSettings()
        // Write the pointer and the incoming profile's settings in one IO block
        // with no suspension point between them.
        withContext(Dispatchers.IO) {
            // A null id is written as NO_PROFILE, so restore() later counts it as a choice.
            db.setSetting(KEY_ACTIVE, id ?: NO_PROFILE)
            // If the incoming profile has a null blob, the global settings keep the outgoing
            // profile's values.
            target?.settings?.let { blob ->
                val map = runCatching { gson.fromJson<Map<String, Any?>>(blob, mapType) }.getOrNull()
                    ?: emptyMap()
                // Only keys present in the blob are overwritten, as text; a stored number such as
                // 10 is written as "10.0".
                PROFILE_SETTINGS_KEYS.forEach { key ->
                    map[key]?.let { db.setSetting(key, it.toString()) }
                }
            }
        }
        // This reloads the list and resolves the new pointer into activeProfile.
        refresh()
        _profileChosen.value = true
        true
    }

    /**
     * Flatten the active profile's overlaid settings (from DB) into its stored
     * blob and push it to the account. No-op for "no profile" or a missing/removed profile.
     */
    suspend fun persistActiveSettings() = withContext(Dispatchers.IO) {
        // Nothing is done for a blank pointer or NO_PROFILE.
        val id = db.getSetting(KEY_ACTIVE)
        if (id.isNullOrBlank() || id == NO_PROFILE) return@withContext
        val cur = db.profileById(id)?.takeIf { !it.removed } ?: return@withContext
        val map = settingsMapOf(cur).toMutableMap()
        // Each overlaid key takes the current global value, or null when the setting is unset.
        PROFILE_SETTINGS_KEYS.forEach { map[it] = db.getSetting(it) }
        // Null values are dropped, so a global setting that is unset removes that key from the
        // blob.
        val json = gson.toJson(map.filterValues { it != null })
        val now = System.currentTimeMillis()
        db.updateProfileSettings(id, json, now)
        // This push runs without checking sign-in, unlike pushProfile(), and a failure is ignored.
        runCatching {
            accountClient.pushProfiles(
                listOf(cur.copy(settings = json, at = now).toCloud()),
                emptyList(),
            )
        }
    }

    /** Wipe the local profile cache + selection (sign out / account change). */
    suspend fun clearLocal() = withContext(Dispatchers.IO) {
        db.setSetting(KEY_ACTIVE, "")
        // This is a hard delete that includes tombstones, so no pending delete is pushed later.
        db.profiles(includeRemoved = true).forEach { db.deleteProfile(it.id) }
        _profiles.value = emptyList()
        applyActivePointer("")
        _profileChosen.value = false
    }

    /** The profile's parsed settings blob; empty when missing or unparsable. */
    fun settingsMapOf(p: DesktopProfile): Map<String, Any?> = p.settings
        ?.let { runCatching { gson.fromJson<Map<String, Any?>>(it, mapType) }.getOrNull() }
        ?: emptyMap()

    private fun DesktopProfile.toCloud(): DesktopAccountClient.CloudProfile {
        // A null or unparsable blob gives a null cloud settings value.
        val parsed = settings
            ?.let { runCatching { gson.fromJson<Map<String, Any?>>(it, mapType) }.getOrNull() }
        val sanitized = parsed
            ?.filterKeys { it !in LOCAL_ONLY_SETTING_KEYS }
            ?.toMutableMap()
        // Cloud-safe protection: never upload plaintext pin/parentalPin.
        if (sanitized != null && sanitized["pinHash"] == null) {
            // If there is no pinHash, a plain pin is hashed for the upload only; the local row is
            // not changed.
            parsed["pin"]?.toString().orEmpty().takeIf { it.isNotEmpty() }?.let {
                sanitized["pinHash"] = DesktopPins.hashPin(it)
            }
        }
        // An empty settings map is sent as null.
        return DesktopAccountClient.CloudProfile(
            id = id,
            name = name,
            avatar = avatar,
            isKids = isKids,
            settings = sanitized?.takeIf { it.isNotEmpty() },
            at = at,
            removed = removed,
        )
    }

    private suspend fun pushProfile(p: DesktopProfile) {
        // Signed out, nothing is sent. A failed push is ignored, and the row's newer at lets the
        // next syncFromCloud push it.
        if (!accountClient.state.value.signedIn) return
        runCatching { accountClient.pushProfiles(listOf(p.toCloud()), emptyList()) }
    }
}
