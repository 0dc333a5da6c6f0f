/*
 * Bridges UI actions to the cloud account as fire-and-forget writes. Each method reads the shared
 * client and activeProfileId on the caller's thread, then launches the network call in GlobalScope
 * on Dispatchers.IO and returns immediately. While client is null, every call does nothing.
 */
package com.obdadex.iptvstream.desktop.account

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** Мосты экрана → аккаунт (без IO в UI-потоке). */
object DesktopAccountBridge {
    /**
     * While this is null, every method below returns at once and the action is not synced.
     */
    @Volatile
    var client: DesktopAccountClient? = null

    /**
     * Each method reads this once, before launching, so switching profiles afterwards does not
     * redirect a write already queued.
     */
    @Volatile
    var activeProfileId: String = ""

    fun pushFavoriteToggle(streamUrl: String, title: String, logo: String, added: Boolean) {
        val c = client ?: return
        // A null key means this favorite is never synced, in either direction.
        val key = desktopFavCloudKey(streamUrl) ?: return
        val pid = activeProfileId
        GlobalScope.launch(Dispatchers.IO) {
            // runCatching swallows every exception, so a failed sync is dropped silently with no
            // retry.
            runCatching {
                if (added) {
                    // The provider is the text before the first colon; a key without a colon
                    // yields the whole key.
                    val prov = key.substringBefore(':')
                    // playUrl is sent only for URLs starting with "http"; otherwise it is null.
                    c.pushFavorites(
                        listOf(
                            DesktopAccountClient.CloudFavoriteEntry(
                                id = key,
                                provider = prov,
                                title = title,
                                logoUrl = logo,
                                addedAt = System.currentTimeMillis(),
                                playUrl = streamUrl.takeIf { it.startsWith("http") },
                            ),
                        ),
                        pid,
                    )
                } else {
                    c.deleteCloudFavorite(key, pid)
                }
            }
        }
    }

    fun pushWatchedToggle(key: String, title: String, seriesId: String, epId: String, watched: Boolean) {
        val c = client ?: return
        val pid = activeProfileId
        GlobalScope.launch(Dispatchers.IO) {
            runCatching {
                if (watched) {
                    c.pushWatched(
                        listOf(
                            DesktopAccountClient.CloudWatchedEntry(
                                key,
                                title,
                                seriesId,
                                epId,
                                System.currentTimeMillis(),
                            ),
                        ),
                        pid,
                    )
                } else {
                    c.deleteCloudWatched(key, pid)
                }
            }
        }
    }

    fun clearCloudHistory() {
        val c = client ?: return
        val pid = activeProfileId
        GlobalScope.launch(Dispatchers.IO) {
            runCatching { c.clearCloudHistory(pid) }
        }
    }

    /**
     * Синхронизация одной настройки в облако.
     */
    fun pushAccountSetting(key: String, value: Any?) {
        // Unlike the other methods, this call passes no profile id.
        val c = client ?: return
        GlobalScope.launch(Dispatchers.IO) {
            runCatching { c.pushAccountSetting(key, value) }
        }
    }
}
