/*
 * Wraps one channel as a no-argument callback that, when invoked, passes it to playChannelItem
 * with the strings, the play callback and the live credentials state.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.util.AppStrings

/** 用当前直播凭据播放所选频道。 */
internal class PlayChannelAction(
    private val channel: Map<String, Any?>,
    private val strings: AppStrings,
    private val onPlayStream: (String, String, String) -> Unit,
    private val liveCredentials: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        playChannelItem(strings, onPlayStream, liveCredentials, channel)
    }
}
