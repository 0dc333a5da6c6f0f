/*
 * A DisposableEffect result whose dispose does nothing, for effects without cleanup.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * dispose noop.
 */
class DisposeNoop : DisposableEffectResult {
    override fun dispose() {}
}
