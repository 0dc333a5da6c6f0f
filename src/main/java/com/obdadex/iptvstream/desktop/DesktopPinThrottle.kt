/*
 * Counts failed PIN attempts and, after maxFails failures, blocks further attempts for cooldownMs.
 * A success clears both the count and any block.
 */
package com.obdadex.iptvstream.desktop

class DesktopPinThrottle(
    private val maxFails: Int = 5,
    private val cooldownMs: Long = 30_000L,
) {
    private var fails = 0
    private var lockedUntil = 0L

    fun remainingMs(now: Long = System.currentTimeMillis()): Long =
        (lockedUntil - now).coerceAtLeast(0L)

    fun isBlocked(now: Long = System.currentTimeMillis()): Boolean =
        remainingMs(now) > 0L

    fun tryAcquire(now: Long = System.currentTimeMillis()): Boolean = !isBlocked(now)

    fun onFail(now: Long = System.currentTimeMillis()) {
        fails++
        if (fails >= maxFails) {
            // The count restarts when a block begins, so with the defaults the fifth failure at
            // time t blocks until t + 30000, after which five more attempts are allowed.
            fails = 0
            lockedUntil = now + cooldownMs
        }
    }

    fun onSuccess() {
        fails = 0
        lockedUntil = 0L
    }
}
