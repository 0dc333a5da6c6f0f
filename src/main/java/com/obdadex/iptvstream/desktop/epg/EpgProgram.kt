/*
 * Describes one guide entry by its epoch-millisecond bounds; the derived properties recompute on
 * each access, and progress and current status read the system clock each time.
 */
package com.obdadex.iptvstream.desktop.epg

import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Represents a single TV program entry from the EPG.
 */
data class EpgProgram(
    val id: String,
    val title: String,
    val description: String,
    val startEpochMs: Long,
    val endEpochMs: Long,
    val category: String = ""
) {
    /**
     * Truncated whole minutes, never below 1: a 90-second or zero-length slot gives 1.
     */
    val durationMinutes: Int
        get() = ((endEpochMs - startEpochMs) / 60_000).toInt().coerceAtLeast(1)

    val progressPercent: Float
        get() {
            val now = System.currentTimeMillis()
            // Clamped to 0..1; thirty minutes into a 60-minute slot gives 0.5.
            return when {
                now <= startEpochMs -> 0f
                now >= endEpochMs -> 1f
                else -> ((now - startEpochMs).toFloat() / (endEpochMs - startEpochMs).toFloat())
                    .coerceIn(0f, 1f)
            }
        }

    val isCurrent: Boolean
        get() {
            val now = System.currentTimeMillis()
            // The end is exclusive, so back-to-back programs are never both current.
            return now in startEpochMs until endEpochMs
        }

    val formattedTimeRange: String
        get() {
            // Uses the default locale and time zone.
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            return "${sdf.format(startEpochMs)} - ${sdf.format(endEpochMs)}"
        }
}
