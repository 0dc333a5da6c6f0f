/*
 * Plays streams in separate Swing windows, one per URL, each with its own media player component.
 * open brings an existing window for the URL to the front, or else reserves the URL and builds a
 * new window on the Swing event thread. frames, frameByUrl and the Compose state openCount are
 * updated together when a window opens and when it closes, and closing also stops and releases its
 * player.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import com.obdadex.iptvstream.desktop.util.AppLogger
import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import java.awt.BorderLayout
import java.awt.Window
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.SwingUtilities

object DesktopPopoutPlayer {

    internal val frames = CopyOnWriteArrayList<JFrame>()
    /**
     * Compose state that mirrors frames.size, so the UI can react to the number of open windows.
     */
    val openCount: MutableIntState = mutableIntStateOf(0)
    internal val frameByUrl = ConcurrentHashMap<String, JFrame>()
    /**
     * Holds URLs whose window is still being built, so a second call made before the queued task
     * runs cannot create a duplicate window.
     */
    private val pendingUrls = ConcurrentHashMap.newKeySet<String>()

    fun open(url: String, title: String, hardwareAcceleration: Boolean = true) {
        if (url.isBlank()) return
        frameByUrl[url]?.let { frame ->
            if (frame.isDisplayable) {
                // Stay above other always-on-top windows when one is showing
                frame.isAlwaysOnTop = Window.getWindows().any { window ->
                    window !== frame && window.isAlwaysOnTop && window.isShowing
                }
                frame.toFront()
                frame.requestFocus()
                return
            }
            // A disposed window left in the map is dropped so that a new one can be built below.
            frameByUrl.remove(url)
        }
        if (!pendingUrls.add(url)) return
        SwingUtilities.invokeLater {
            try {
                // If the player cannot be created, the task returns without a window, and the
                // finally block still releases the URL reservation.
                val component = createDesktopMediaPlayer(hardwareAcceleration).getOrNull()
                    ?: return@invokeLater
                val player = component.mediaPlayer()

                val frame = JFrame(title.ifBlank { desktopAppStrings().appName }).apply {
                    iconImage = runCatching {
                        ImageIO.read(DesktopPopoutPlayer::class.java.getResourceAsStream("/obdadex_icon.png"))
                    }.getOrNull()
                    defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
                    setSize(960, 560)
                    setLocationByPlatform(true)
                    layout = BorderLayout()
                    add(component, BorderLayout.CENTER)
                    addWindowListener(object : WindowAdapter() {
                        override fun windowClosed(e: WindowEvent) {
                            frames.remove(this@apply)
                            // The two-argument remove drops the entry only while it still points
                            // at this frame, so a newer window for the same URL stays mapped.
                            frameByUrl.remove(url, this@apply)
                            openCount.intValue = frames.size
                            runCatching {
                                player.controls().stop()
                                component.release()
                            }
                        }
                    })
                    isFocusable = true
                    addKeyListener(object : KeyAdapter() {
                        override fun keyPressed(e: KeyEvent) {
                            if (e.keyCode == KeyEvent.VK_ESCAPE) dispose()
                        }
                    })
                    isVisible = true
                    isAlwaysOnTop = Window.getWindows().any { window ->
                        window !== this && window.isAlwaysOnTop && window.isShowing
                    }
                    toFront()
                }
                frames.add(frame)
                frameByUrl[url] = frame
                openCount.intValue = frames.size

                // Each stream gets 400 ms of network and live caching.
                val started = player.media().play(
                    url,
                    ":network-caching=400",
                    ":live-caching=400",
                )
                // A failed start is only logged, and the window stays open.
                if (!started) {
                    AppLogger.e("Multiview", "Ayrı pencere oynatılamadı: $title")
                }
                AppLogger.i("Multiview", "Ayrı pencere açıldı: $title")
            } catch (t: Throwable) {
                AppLogger.e("Multiview", "Ayrı pencere açılamadı", t)
            } finally {
                pendingUrls.remove(url)
            }
        }
    }
}
