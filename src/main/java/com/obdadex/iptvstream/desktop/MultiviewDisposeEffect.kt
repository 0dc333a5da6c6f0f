/*
 * Tears down a multiview cell when its Compose effect is disposed. It marks the cell disposed,
 * detaches the surface's hierarchy listener and the cell's player listener, then queues player
 * cleanup on DesktopVlcAudioExecutor.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import java.awt.Component
import java.awt.event.HierarchyListener

import kotlin.jvm.internal.Ref

import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

/** Hücre kaldırılırken dinleyicileri çözer ve oynatıcı temizliğini ses yürütücüsüne bırakır. */
class MultiviewDisposeEffect(
    private val disposed: Ref.BooleanRef,
    private val surface: Component,
    private val hierarchy: HierarchyListener,
    private val effectScope: DisposableEffectScope,
    private val mediaPlayerComponent: EmbeddedMediaPlayerComponent,
    private val listener: MultiviewCellListener,
) : DisposableEffectResult {
    override fun dispose() {
        // The shared flag is set first, so code holding the same Ref sees the disposal before any
        // teardown begins.
        disposed.element = true
        surface.removeHierarchyListener(hierarchy)
        // runCatching swallows any failure while removing the listener, so the cleanup task is
        // still submitted.
        effectScope.runCatching {
            mediaPlayerComponent.mediaPlayer().events()
                .removeMediaPlayerEventListener(listener)
        }
        // Cleanup is queued only after the listener is removed, so player events during teardown
        // no longer reach this cell's state.
        DesktopVlcAudioExecutor.submit(MultiviewCellCleanup(effectScope, mediaPlayerComponent))
    }
}
