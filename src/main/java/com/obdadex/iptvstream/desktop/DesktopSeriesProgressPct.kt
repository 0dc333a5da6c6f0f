/*
 * Returns the Float unchanged, so progress values already count as percentages.
 */
package com.obdadex.iptvstream.desktop

fun Float.toProgressPct(): Float = this
