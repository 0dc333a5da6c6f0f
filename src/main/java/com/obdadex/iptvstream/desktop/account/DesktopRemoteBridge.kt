package com.obdadex.iptvstream.desktop.account

/**
 * Shared holder of playback callbacks that remote-control commands are routed through.
 *
 * Every callback except [playerOpen] is null until it is set.
 */
object DesktopRemoteBridge {
    /** Returns whether the local player is currently open. */
    @Volatile var playerOpen: () -> Boolean = { false }

    /** Toggle play/pause. */
    @Volatile var playPause: (() -> Unit)? = null

    /** Seek by the given number of milliseconds. */
    @Volatile var seekMs: ((Long) -> Unit)? = null

    /** Adjust the volume by the given step. */
    @Volatile var volumeDelta: ((Int) -> Unit)? = null

    /** Toggle mute. */
    @Volatile var mute: (() -> Unit)? = null

    /** Next channel. */
    @Volatile var next: (() -> Unit)? = null

    /** Previous channel. */
    @Volatile var prev: (() -> Unit)? = null

    /** Close the local player. */
    @Volatile var closePlayer: (() -> Unit)? = null

    /** Handle a pressed digit key. */
    @Volatile var digit: ((Int) -> Unit)? = null

    /** Handle a pressed colour key. */
    @Volatile var colorKey: ((String) -> Unit)? = null
}
