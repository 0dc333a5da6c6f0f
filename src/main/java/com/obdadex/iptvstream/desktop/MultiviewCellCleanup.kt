/*
 * The cleanup a disposed multiview cell queues on DesktopVlcAudioExecutor: it stops, silences and
 * releases the cell's player off the UI thread, since those calls may block.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.DisposableEffectScope
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

/** Stops and releases [mediaPlayerComponent]; a failure is swallowed, as in PlaybackDisposable. */
internal class MultiviewCellCleanup(
    private val effectScope: DisposableEffectScope,
    private val mediaPlayerComponent: EmbeddedMediaPlayerComponent,
) : () -> Unit {
    override fun invoke() {
        effectScope.run {
            try {
                mediaPlayerComponent.mediaPlayer().controls().stop()
                mediaPlayerComponent.mediaPlayer().audio().setVolume(0)
                mediaPlayerComponent.release()
            } catch (_: Exception) {
            }
        }
    }
}
