/*
 * Mirrors the embedded player's events into the PLAYER screen's state: playing, buffering,
 * failure, position and length. libVLC calls it on its own threads.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter

/**
 * Receives vlcj player events and writes each one into the Compose state passed to the
 * constructor, so the PLAYER screen reads playback flags, position and length from those states.
 * Playing, error and finished events change several flags together, while the time and length
 * events only copy the value they carry.
 */
internal class MediaStateListener(
    private val playing: MutableState<Boolean>,
    private val buffering: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val hasStarted: MutableState<Boolean>,
    private val positionMs: MutableState<Long>,
    private val durationMs: MutableState<Long>,
    private val onFinished: () -> Unit,
) : MediaPlayerEventAdapter() {
    /**
     * A playing event clears buffering and failure and sets hasStarted; no event here sets
     * hasStarted back to false.
     */
    override fun playing(mediaPlayer: MediaPlayer) {
        playing.value = true
        buffering.value = false
        failed.value = false
        hasStarted.value = true
    }

    override fun paused(mediaPlayer: MediaPlayer) {
        playing.value = false
    }

    override fun stopped(mediaPlayer: MediaPlayer) {
        playing.value = false
    }

    /**
     * newCache is a percentage, so 42.5 keeps buffering true and only a value of 100 clears it.
     */
    override fun buffering(mediaPlayer: MediaPlayer, newCache: Float) {
        buffering.value = newCache < 100f
    }

    override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) {
        positionMs.value = newTime
    }

    override fun lengthChanged(mediaPlayer: MediaPlayer, newLength: Long) {
        durationMs.value = newLength
    }

    override fun error(mediaPlayer: MediaPlayer) {
        failed.value = true
        playing.value = false
        buffering.value = false
    }

    /**
     * playing goes false before onFinished runs, so the callback already sees a stopped state.
     */
    override fun finished(mediaPlayer: MediaPlayer) {
        playing.value = false
        onFinished()
    }
}
