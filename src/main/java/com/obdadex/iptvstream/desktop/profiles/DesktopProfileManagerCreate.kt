/*
 * Creates a profile on the IO dispatcher. A non-blank PIN is stored only as a salted hash in the
 * settings JSON, kids profiles get parental control enabled, and a blank name falls back to the
 * localized default. The profile is saved, then pushed, and then the manager is refreshed.
 */
package com.obdadex.iptvstream.desktop.profiles

import com.obdadex.iptvstream.desktop.data.db.DesktopProfile
import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DesktopProfileManager.create(pin: String?, isKids: Boolean, name: String, avatar: String): DesktopProfile = withContext(Dispatchers.IO) {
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
        settingsJson = if (settings.isEmpty()) null else gson.toJson(settings),
        updatedAt = now,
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
