/*
 * Lazily builds one vlcj MediaPlayerFactory and returns that same instance to every caller. The
 * fast path reads the field without locking, and only when it is empty does the synchronized block
 * create a factory and record the acceleration flag it used. A failed creation logs the error and
 * returns null, leaving the field empty so a later call tries again.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.util.AppLogger
import uk.co.caprica.vlcj.factory.MediaPlayerFactory

/**
 * Paylaşılan VLC fabrikası.
 *
 * Not: İlk başarılı oluşturma ayarı korunur. Donanım hızlandırma ayarı
 * `activeHardwareAcceleration` ile kalır; sonradan gelen istekler farklı olsa da
 * mevcut factory döndürülür.
 */
object DesktopSharedVlc {
    /**
     * Volatile so the unlocked read in get sees a factory published inside the lock.
     */
    @Volatile
    private var factory: MediaPlayerFactory? = null

    /** Factory oluşturulurken kullanılan donanım hızlandırma ayarı. */
    @Volatile
    var activeHardwareAcceleration: Boolean? = null
        private set

    private var warnedAccelMismatch = false
    private val lock = Any()

    fun get(hardwareAcceleration: Boolean = true): MediaPlayerFactory? {
        factory?.let { existing ->
            val used = activeHardwareAcceleration
            if (used != null && used != hardwareAcceleration && !warnedAccelMismatch) {
                warnedAccelMismatch = true
                AppLogger.w(
                    "Multiview",
                    "VLC factory donmuş — ilk istek ayarı korunuyor " +
                        "(istenen=$hardwareAcceleration, kullanılan=$used)"
                )
            }
            return existing
        }
        return synchronized(lock) {
            // Checked again under the lock so threads that raced past the fast path build only one
            // factory.
            factory ?: run {
                val result = createDesktopVlcFactory(hardwareAcceleration = hardwareAcceleration)
                result.exceptionOrNull()?.let { AppLogger.e("Multiview", "VLC factory oluşturulamadı", it) }
                result.getOrNull()?.also {
                    factory = it
                    activeHardwareAcceleration = hardwareAcceleration
                }
            }
        }
    }
}
