/*
 * Validates and stores a new playlist source, then reports the outcome through Compose state. The
 * limit check runs first. An explicit "m3u" type downloads the link. Any other type tries Xtream
 * login when both credentials are present, and for types other than "xtream" it falls back to an
 * M3U download of the link. Network and database work run on the caller's dispatcher, while every
 * state update is switched to Dispatchers.Main.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopM3uClient
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.UrlNormalizer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks the source limit, then stores the entered M3U or Xtream source and
 * reports the outcome to the UI state on the main thread.
 */
internal suspend fun saveDesktopSource(
    db: DesktopDatabase,
    accountClient: DesktopAccountClient,
    normalizedLink: String,
    parsed: UrlNormalizer.XtreamCredentials,
    isLoading: MutableState<Boolean>,
    showPremiumGate: MutableState<Boolean>,
    sourceType: MutableState<String>,
    strings: AppStrings,
    message: MutableState<String>,
    addSuccess: MutableState<Boolean>,
    name: MutableState<String>,
    onSaved: (String) -> Unit,
) {
    // One M3U client, so the guide URL from the playlist header can be kept with the source.
    val m3uClient = DesktopM3uClient()
    try {
        // Checked before any network call, so a user at the limit only sees the premium gate and
        // nothing is downloaded.
        if (desktopSourceLimitReached(db, accountClient)) {
            withContext(Dispatchers.Main) { showPremiumGateAfterLoad(isLoading, showPremiumGate) }
            return
        }
        if (sourceType.value == "m3u") {
            if (normalizedLink.isBlank()) {
                withContext(Dispatchers.Main) { showInvalidLink(strings, message, addSuccess, isLoading) }
                return
            }

            // runCatching keeps download errors out of the outer catch, so they reach the same
            // failure state through exceptionOrNull below.
            val channels = runCatching { m3uClient.download(normalizedLink) }
            if (channels.isSuccess) {
                val sourceName = name.value.ifBlank { "M3U Listem" }
                val result = channels.getOrThrow()
                db.saveM3uPlaylist(sourceName, normalizedLink, result)
                desktopSaveGuideUrl(db, m3uClient.lastEpgUrl)
                // The tombstone is cleared only after the save succeeds, keyed by the link with an
                // empty username, which matches how M3U sources are identified.
                desktopClearSourceTombstone(db, normalizedLink, "")
                withContext(Dispatchers.Main) {
                    showChannelsAdded(strings, result, onSaved, sourceName, message, addSuccess, isLoading)
                }
                return
            }

            // When isSuccess is false, exceptionOrNull is non-null, so the failure state is always
            // set before returning.
            channels.exceptionOrNull()?.let { error ->
                withContext(Dispatchers.Main) { showConnectionFailure(strings, error, message, addSuccess, isLoading) }
            }
            return
        }

        // Reached for every type except "m3u". If authentication returns false, execution falls
        // through rather than returning.
        if (parsed.username.isNotBlank() && parsed.password.isNotBlank()) {
            val auth = DesktopXtreamClient(parsed.serverUrl, parsed.username, parsed.password).authenticate()
            if (auth) {
                val sourceName = name.value.ifBlank { strings.defaultSourceName }
                db.saveXtreamPlaylist(sourceName, parsed.serverUrl, parsed.username, parsed.password)
                // Xtream tombstones are keyed by server URL plus username, so the same server with
                // another account stays separate.
                desktopClearSourceTombstone(db, parsed.serverUrl, parsed.username)
                withContext(Dispatchers.Main) {
                    showSourceAdded(strings, onSaved, sourceName, message, addSuccess, isLoading)
                }
                return
            }
        }

        // An explicit Xtream choice with missing credentials or failed login stops here and never
        // retries the link as M3U.
        if (sourceType.value == "xtream") {
            withContext(Dispatchers.Main) { showAuthFailed(strings, message, addSuccess, isLoading) }
            return
        }

        // Fallback for unrecognised types: a non-blank link is treated as an M3U playlist.
        if (normalizedLink.isNotBlank()) {
            val channels = runCatching { m3uClient.download(normalizedLink) }
            if (channels.isSuccess) {
                val sourceName = name.value.ifBlank { "M3U Listem" }
                val result = channels.getOrThrow()
                db.saveM3uPlaylist(sourceName, normalizedLink, result)
                desktopSaveGuideUrl(db, m3uClient.lastEpgUrl)
                desktopClearSourceTombstone(db, normalizedLink, "")
                withContext(Dispatchers.Main) {
                    showChannelsAdded(strings, result, onSaved, sourceName, message, addSuccess, isLoading)
                }
                return
            }

            channels.exceptionOrNull()?.let { error ->
                withContext(Dispatchers.Main) { showConnectionFailure(strings, error, message, addSuccess, isLoading) }
            }
            return
        }

        withContext(Dispatchers.Main) {
            showInvalidLinkState(strings, message, addSuccess, isLoading)
        }
    } catch (error: Exception) {
        // Catches exceptions from the limit check, authentication, saves and tombstone clearing,
        // so isLoading is still reset through the failure state.
        withContext(Dispatchers.Main) {
            showConnectionFailure(strings, error, message, addSuccess, isLoading)
        }
    }
}
