/*
 * Wraps a fixed progress value in a callback that always returns it.
 */
package com.obdadex.iptvstream.desktop

// `() -> Float` que devuelve la fraccion de progreso.
internal class ProgressFraction(
    private val progressPct: Float,
) : () -> Float {
    override fun invoke(): Float = progressPct
}
