/*
 * A small translucent window over the player with one button, for the skip-intro and
 * next-episode prompts. It never takes focus from the player.
 */
package com.obdadex.iptvstream.desktop

import java.awt.Color
import java.awt.Rectangle
import java.awt.Window
import javax.swing.JButton
import javax.swing.JWindow

class SkipIntroOverlay(owner: Window?, label: String, onClick: () -> Unit) : JWindow(owner) {
    init {
        focusableWindowState = false
        background = Color(0, 0, 0, 0)
        contentPane = JButton(label).apply {
            background = Color(0xE3, 0x0A, 0x17)
            foreground = Color.WHITE
            isFocusable = false
            addActionListener { onClick() }
        }
        setSize(180, 44)
    }

    /** Places the prompt at the bottom right of the video's rectangle. */
    fun showAt(videoBounds: Rectangle) {
        setLocation(videoBounds.x + videoBounds.width - width - 24, videoBounds.y + videoBounds.height - height - 120)
        if (!isVisible) isVisible = true
    }
}
