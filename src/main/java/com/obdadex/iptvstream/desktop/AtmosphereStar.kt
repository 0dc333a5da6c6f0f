package com.obdadex.iptvstream.desktop

/** One twinkling star. Positions are normalized to the drawing area. */
private data class AtmosphereStar(
    val xNorm: Float, val yNorm: Float,
    val size: Float,
    val baseAlpha: Float,
    val speed: Float,   // twinkle speed
    val phase: Float,   // twinkle phase offset
    val hasFlare: Boolean
)
