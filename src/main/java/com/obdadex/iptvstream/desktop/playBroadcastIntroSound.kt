/*
 * Plays the bundled intro WAV once through Java Sound, and hands the opened clip to clipRef before
 * starting it.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import java.io.BufferedInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip

fun playBroadcastIntroSound(clipRef: MutableState<Clip?>) {
    // Any failure while loading or playing the sound is ignored.
    runCatching {
        // The context class loader is tried first, then DesktopScreen's class lookup; if both
        // return null, nothing plays.
        val resourceStream = Thread.currentThread().contextClassLoader.getResourceAsStream("swl_intro.wav")
            ?: DesktopScreen::class.java.getResourceAsStream("/swl_intro.wav")
        resourceStream?.let {
            BufferedInputStream(it).use { bis -> AudioSystem.getAudioInputStream(bis).use { ais ->
                val clip = AudioSystem.getClip(); clip.open(ais); clipRef.value = clip; clip.start()
            } }
        }
    }
}
