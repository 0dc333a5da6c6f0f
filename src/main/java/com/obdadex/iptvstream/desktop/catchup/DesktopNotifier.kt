/*
 * Pops a system tray balloon notification on a blank 16x16 icon, doing nothing when the tray is
 * unsupported or any step throws.
 */
package com.obdadex.iptvstream.desktop.catchup

import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage

internal object DesktopNotifier {
    private val lock = Any()
    /** The one tray icon, added on the first notification and shown again for each later one. */
    private var trayIcon: TrayIcon? = null

    fun notify(title: String, message: String) {
        runCatching {
            // Returns from notify itself, not just from the runCatching block.
            if (!SystemTray.isSupported()) return
            // Only one caller at a time adds the icon and shows its message.
            synchronized(lock) {
                val tray = SystemTray.getSystemTray()
                val icon = trayIcon ?: TrayIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "OBDADEX IPTV")
                if (trayIcon == null) {
                    icon.isImageAutoSize = true
                    tray.add(icon)
                    trayIcon = icon
                }
                icon.displayMessage(title, message, TrayIcon.MessageType.INFO)
            }
        }
    }
}
