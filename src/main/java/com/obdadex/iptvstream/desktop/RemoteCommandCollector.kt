/*
 * Turns each incoming remote command into a player action or a screen change. Playback keys call
 * the nullable callbacks on DesktopRemoteBridge, so a key whose callback is unset does nothing.
 * Navigation keys and play_content write the shared Compose state passed into the constructor.
 * Whether the player is open decides what back, left and right do.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.account.DesktopRemoteBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Routes remote-control commands into the desktop player through [DesktopRemoteBridge].
 *
 * "up"/"down" map to volume on desktop. "left"/"right" seek while the player is open,
 * otherwise they hop between the nav screens.
 */
internal class RemoteCommandCollector(
    private val navScreens: List<DesktopScreen>,
    private val scope: CoroutineScope,
    private val guardParentalPlay: (Map<String, Any?>?, String, String, String, () -> Unit) -> Unit,
    private val currentScreen: MutableState<DesktopScreen>,
    private val returnScreen: MutableState<DesktopScreen>,
    private val episodeQueue: MutableState<List<DesktopEpisodePlayback>>,
    private val episodeIndex: MutableIntState,
    private val playerSeries: MutableState<Map<String, Any?>?>,
    private val playerSeason: MutableState<String?>,
    private val playerVariants: MutableState<List<Pair<String, Map<String, Any?>>>>,
    private val playerVariantIndex: MutableIntState,
    private val playerTitle: MutableState<String>,
    private val playerLogo: MutableState<String>,
    private val playerIsLive: MutableState<Boolean>,
    private val startPositionMs: MutableState<Long>,
    private val playerStreamUrl: MutableState<String>,
) : FlowCollector<DesktopAccountClient.RemoteCommand> {
    /**
     * Called once for each command as the flow is collected; commands not matched below are
     * ignored.
     */
    override suspend fun emit(value: DesktopAccountClient.RemoteCommand) {
        when (value.command) {
            "play", "pause", "ok", "play_pause" -> DesktopRemoteBridge.playPause?.invoke()
            "stop", "back" -> if (DesktopRemoteBridge.playerOpen()) DesktopRemoteBridge.closePlayer?.invoke() else currentScreen.value = DesktopScreen.HOME
            "next", "channel_up" -> DesktopRemoteBridge.next?.invoke()
            "prev", "channel_down" -> DesktopRemoteBridge.prev?.invoke()
            "up", "vol_up" -> DesktopRemoteBridge.volumeDelta?.invoke(5)
            "down", "vol_down" -> DesktopRemoteBridge.volumeDelta?.invoke(-5)
            "left" -> {
                // Seeks 10 seconds back. With the player closed, it moves one screen left in
                // navScreens: at index 0 the target is -1, getOrNull gives null and the screen
                // stays; a screen not in the list also stays.
                if (DesktopRemoteBridge.playerOpen()) DesktopRemoteBridge.seekMs?.invoke(-10_000L)
                else currentScreen.value = navScreens.getOrNull(navScreens.indexOf(currentScreen.value) - 1) ?: currentScreen.value
            }
            "right" -> {
                // A screen not in navScreens has index -1, so right goes to index 0, the first nav
                // screen; the last screen stays put.
                if (DesktopRemoteBridge.playerOpen()) DesktopRemoteBridge.seekMs?.invoke(10_000L)
                else currentScreen.value = navScreens.getOrNull(navScreens.indexOf(currentScreen.value) + 1) ?: currentScreen.value
            }
            "mute" -> DesktopRemoteBridge.mute?.invoke()
            "num" -> value.payload?.toIntOrNull()?.takeIf { it in 0..9 }?.let { DesktopRemoteBridge.digit?.invoke(it) }
            "color" -> value.payload?.let { DesktopRemoteBridge.colorKey?.invoke(it) }
            "play_content" -> {
                // The payload must parse as a JSON object; runCatching catches a parse failure or
                // a non-object, and the command is dropped.
                val p = scope.runCatching { JsonParser.parseString(value.payload).asJsonObject }.getOrNull() ?: return
                val u = p.s("u") ?: return
                if (u.isBlank()) return
                val n = p.s("n") ?: ""
                // The state changes below happen only if guardParentalPlay invokes this block.
                guardParentalPlay(null, u, n, "") {
                    // Captured before currentScreen becomes PLAYER, so it holds the screen the
                    // command arrived on.
                    returnScreen.value = currentScreen.value
                    // Clears any series or episode context left over from an earlier playback.
                    episodeQueue.value = emptyList(); episodeIndex.intValue = -1; playerSeries.value = null; playerSeason.value = null
                    playerVariants.value = emptyList(); playerVariantIndex.intValue = -1
                    playerTitle.value = n
                    playerLogo.value = ""
                    // Case-insensitive match; a missing t key gives null, which counts as not
                    // live.
                    playerIsLive.value = p.s("t").equals("LIVE", true)
                    startPositionMs.value = 0L
                    playerStreamUrl.value = u
                    // Switched last, after every player field above has its new value.
                    currentScreen.value = DesktopScreen.PLAYER
                }
            }
            "home" -> currentScreen.value = DesktopScreen.HOME
        }
    }
    /**
     * Both an absent key and an explicit JSON null give null.
     */
    private fun JsonObject.s(k: String): String? = this.get(k)?.takeIf { !it.isJsonNull }?.asString
}
