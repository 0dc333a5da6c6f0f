/*
 * Runs submitted blocks one at a time, in submission order, on one daemon thread, so callers never
 * block on them and the thread never keeps the JVM alive.
 */
package com.obdadex.iptvstream.desktop

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Ações de áudio no VLC que podem bloquear são serializadas numa fila única, numa thread daemon;
 * falhas são ignoradas.
 */
object DesktopVlcAudioExecutor {
    private val exec = Executors.newSingleThreadExecutor { r: Runnable ->
        Thread(r, "vlc-audio").apply { isDaemon = true }
    }

    fun submit(block: () -> Unit) {
        exec.execute {
            // A thrown exception is discarded here, and the caller is never told.
            runCatching { block() }
        }
    }
}
