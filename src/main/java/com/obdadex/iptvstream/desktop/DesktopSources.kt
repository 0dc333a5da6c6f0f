/*
 * Rules for the playlist sources a user keeps: the free-account limit, the tombstones that keep a
 * deleted source from coming back with a cloud sync, and the link between a local source and its
 * copy in the account.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.UrlNormalizer

/** A free account keeps one source; adding another needs premium. */
internal fun desktopSourceLimitReached(db: DesktopDatabase, accountClient: DesktopAccountClient): Boolean =
    !accountClient.isPremium() && db.getAllPlaylists().isNotEmpty()

/** What makes two sources the same one: the normalized link and the user. */
internal fun desktopSourceKey(url: String, user: String?) =
    UrlNormalizer.normalizeM3uUrl(url).trimEnd('/') + "|" + user.orEmpty().trim()

private fun sourceTombstoneKey(url: String, user: String) = "source_tombstone_" + desktopSourceKey(url, user)

/** True while a source with this link and user stays deleted on this desktop. */
internal fun desktopSourceTombstoned(db: DesktopDatabase, url: String, user: String): Boolean =
    !db.getSetting(sourceTombstoneKey(url, user)).isNullOrBlank()

/** Forgets a deletion, once the user adds or saves that source again. */
internal fun desktopClearSourceTombstone(db: DesktopDatabase, url: String, user: String) {
    db.setSetting(sourceTombstoneKey(url, user), "")
}

/** The type a cloud source takes here: the account's "xtream" is XTREAM, anything else an M3U link. */
internal fun desktopLocalSourceType(cloudType: String): String =
    if (cloudType.equals("xtream", ignoreCase = true)) "XTREAM" else "M3U_URL"

/** Pushes a local source to the account under its local id, in the account's type names; true when sent. */
internal suspend fun desktopPushSource(client: DesktopAccountClient, pl: DesktopDatabase.DesktopPlaylistRecord): Boolean =
    runCatching {
        client.pushSource(if (pl.type == "XTREAM") "xtream" else "m3u", pl.name, pl.url,
            pl.username.ifBlank { null }, pl.password.ifBlank { null }, pl.id)
    }.getOrDefault(false)

/** Id of the account's copy of a local source (same id, or same link and user); null when none. */
internal suspend fun DesktopAccountClient.desktopCloudIdFor(
    db: DesktopDatabase,
    target: DesktopDatabase.DesktopPlaylistRecord,
): String? {
    val key = desktopSourceKey(target.url, target.username)
    return cloudSources()?.firstOrNull { it.id == target.id || desktopSourceKey(it.url, it.username) == key }?.id
}

/**
 * Deletes a source here (its channels and catalogue cache go with it), marks it deleted so a
 * cloud sync does not bring it back, and removes it from the account when signed in. True when
 * the local delete succeeded.
 */
internal suspend fun desktopDeletePlaylistEverywhere(
    accountClient: DesktopAccountClient,
    db: DesktopDatabase,
    target: DesktopDatabase.DesktopPlaylistRecord,
): Boolean {
    if (runCatching { db.deletePlaylist(target.id) }.isFailure) return false
    db.setSetting(sourceTombstoneKey(target.url, target.username), System.currentTimeMillis().toString())
    if (accountClient.state.value.signedIn) {
        runCatching { accountClient.desktopCloudIdFor(db, target)?.let { accountClient.deleteSource(it) } }
    }
    return true
}

/** Keeps the guide URL of the active source (the one just saved) under epg_url_<id>, which loadGuideUrl reads. */
internal fun desktopSaveGuideUrl(db: DesktopDatabase, url: String) {
    if (url.isBlank()) return
    db.getOrActivatePlaylist()?.first?.let { db.setSetting("epg_url_$it", url) }
}
