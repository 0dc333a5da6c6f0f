/*
 * Builds the libVLC pieces the players use: the media player factory (libVLC found through
 * VlcInitializer) and an embedded player component on the shared factory. Where the machine has
 * no sound device, libVLC gets a dummy audio output, so playback does not stall on audio.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.player.VlcInitializer
import java.io.File
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

internal fun createDesktopVlcFactory(hardwareAcceleration: Boolean): Result<MediaPlayerFactory> = runCatching {
    check(VlcInitializer.discoverVlcLibraries()) { VlcInitializer.getInstallationInstructions() }
    val args = buildList {
        add("--no-video-title-show")
        if (!hardwareAcceleration) add("--avcodec-hw=none")
        if (!desktopHasSoundDevice()) add("--aout=dummy")
    }
    MediaPlayerFactory(*args.toTypedArray())
}

/** An embedded player on the shared factory; its release() leaves the factory to other players. */
internal fun createDesktopMediaPlayer(hardwareAcceleration: Boolean): Result<EmbeddedMediaPlayerComponent> = runCatching {
    val factory = DesktopSharedVlc.get(hardwareAcceleration) ?: error(VlcInitializer.getInstallationInstructions())
    EmbeddedMediaPlayerComponent(factory, null, null, null, null)
}

/** On Linux a sound device shows as a PCM node under /dev/snd; other systems are taken to have one. */
private fun desktopHasSoundDevice(): Boolean =
    if (!System.getProperty("os.name").lowercase().contains("linux")) true
    else File("/dev/snd").listFiles()?.any { it.name.startsWith("pcm") } == true
