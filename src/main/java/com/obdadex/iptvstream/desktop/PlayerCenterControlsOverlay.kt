/*
 * Shows a borderless, transparent window over the video with three round buttons drawn in Java2D:
 * seek back, play/pause and seek forward. The owner keeps it aligned through syncTo and sets
 * playing to swap the middle icon. The inner panel handles all hit-testing and painting. Each
 * mouse move or press is first reported to onActivity in panel coordinates. hit then maps it to a
 * button index, which selects the callback, the hover highlight and the hand cursor. Button
 * centres are recomputed from the panel size on every call, so resizing needs no extra
 * bookkeeping.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.util.WindowsBorderlessFullscreen
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Window
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Arc2D
import javax.swing.JComponent
import javax.swing.JWindow

/**
 * Fenêtre flottante de contrôles centraux : un trio de boutons ronds translucides (− 10 s · lecture/pause
 * · + 10 s), centrés verticalement dans la vidéo.
 *
 * Les boutons sont entièrement dessinés en Java2D, et chaque déplacement ou clic de souris est relayé
 * à [onActivity].
 */
internal class PlayerCenterControlsOverlay(
    owner: Window?,
    private val onSeekBack: () -> Unit,
    private val onTogglePlay: () -> Unit,
    private val onSeekForward: () -> Unit,
    private val onActivity: (x: Int, y: Int, click: Boolean) -> Unit,
) : JWindow(owner) {

    private val panel = CenterPanel()

    /** État play/pause courant (bascule l'icône centrale). */
    var playing: Boolean = false
        set(value) {
            // The panel repaints only on an actual change, so callers can assign the same value
            // repeatedly at no cost.
            if (field != value) {
                field = value
                panel.repaint()
            }
        }

    /** true quand le curseur est sur un bouton. */
    val pointerOverControl: Boolean get() = panel.hover >= 0

    init {
        background = Color(0, 0, 0, 0)
        focusableWindowState = false // ne jamais voler le focus
        contentPane = panel
    }

    override fun addNotify() {
        super.addNotify()
        // This runs after super.addNotify, so the native window already exists when the
        // no-activate setting is applied.
        WindowsBorderlessFullscreen.makeNoActivate(this)
    }

    /** Aligne la fenêtre sur les bounds de la fenêtre vidéo, ou la masque si celles-ci sont absentes ou vides. */
    fun syncTo(videoBounds: Rectangle?) {
        // syncTo only ever hides the window; making it visible is left to the caller.
        if (videoBounds == null || videoBounds.isEmpty) {
            if (isVisible) isVisible = false
            return
        }
        // Comparing first skips a move or resize when the bounds are unchanged.
        if (bounds != videoBounds) bounds = videoBounds
    }

    private inner class CenterPanel : JComponent() {
        var hover: Int = -1 // 0 = reculer, 1 = play/pause, 2 = avancer

        init {
            isOpaque = false
            val ma = object : MouseAdapter() {
                override fun mouseMoved(e: MouseEvent) {
                    onActivity(e.x, e.y, false)
                    // Hover, cursor and repaint are updated only when the button index changes.
                    // For example, moving inside the play disc keeps h = 1 and triggers nothing
                    // more.
                    val h = hit(e.point)
                    if (h != hover) {
                        hover = h
                        cursor = if (h >= 0) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else Cursor.getDefaultCursor()
                        repaint()
                    }
                }

                override fun mouseExited(e: MouseEvent) {
                    // This clears the highlight and the hand cursor without calling onActivity.
                    hover = -1
                    cursor = Cursor.getDefaultCursor()
                    repaint()
                }

                override fun mousePressed(e: MouseEvent) {
                    // Activity is reported before the left-button check. Right or middle presses
                    // therefore still count as activity but trigger no action.
                    onActivity(e.x, e.y, true)
                    if (e.button != MouseEvent.BUTTON1) return
                    // A press outside all three discs returns -1 and matches no branch.
                    when (hit(e.point)) {
                        0 -> onSeekBack()
                        1 -> onTogglePlay()
                        2 -> onSeekForward()
                    }
                }
            }
            // One adapter serves both listeners: the mouse listener receives exit and press, the
            // motion listener receives moves.
            addMouseListener(ma)
            addMouseMotionListener(ma)
        }

        /** Centres des 3 boutons, recalculés selon la taille courante du panneau (suit le redimensionnement). */
        private fun circles(): Array<Pair<Int, Int>> {
            val cx = width / 2
            val cy = height / 2
            // For an 800×450 panel the centres are (280,225), (400,225) and (520,225).
            val gap = 120 // espacement entre boutons (px)
            return arrayOf(Pair(cx - gap, cy), Pair(cx, cy), Pair(cx + gap, cy))
        }

        /** Indice du bouton sous le curseur (ou -1). */
        fun hit(p: Point): Int {
            // This radius must match the one in paintComponent so clicks land on the drawn discs.
            // Since 2×36 < 120 the discs never overlap, so at most one index matches. Example:
            // (430,240) against (400,225) gives 30²+15² = 1125 ≤ 1296, so the result is index 1.
            val r = 36
            circles().forEachIndexed { i, c ->
                val dx = p.x - c.first
                val dy = p.y - c.second
                if (dx * dx + dy * dy <= r * r) return i
            }
            return -1
        }

        override fun paintComponent(g: Graphics) {
            val g2 = g as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val r = 36
            circles().forEachIndexed { i, c ->
                val (x, y) = c
                val active = i == hover
                // disque translucide (renforcé au survol)
                g2.color = if (active) Color(20, 24, 32, 220) else Color(14, 16, 22, 170)
                g2.fillOval(x - r, y - r, r * 2, r * 2)
                g2.color = if (active) Color(255, 255, 255, 120) else Color(255, 255, 255, 45)
                // The 1.5 px stroke is set for every disc outline and remains active in drawPlay
                // and drawPause. drawSeek saves and restores its own stroke.
                g2.stroke = BasicStroke(1.5f)
                g2.drawOval(x - r, y - r, r * 2, r * 2)

                when (i) {
                    0 -> drawSeek(g2, x, y, backward = true)
                    // The pause bars are shown while playing, the play triangle otherwise.
                    1 -> if (playing) drawPause(g2, x, y) else drawPlay(g2, x, y)
                    2 -> drawSeek(g2, x, y, backward = false)
                }
            }
        }

        private fun drawPlay(g2: Graphics2D, x: Int, y: Int) {
            g2.color = Color.WHITE
            val p = java.awt.geom.Path2D.Float()
            // The triangle runs from x-8 to the tip at x+12 and is 26 px tall, with its tip on the
            // centre row.
            p.moveTo(x - 8f, y - 13f)
            p.lineTo(x + 12f, y.toFloat())
            p.lineTo(x - 8f, y + 13f)
            p.closePath()
            g2.fill(p)
        }

        private fun drawPause(g2: Graphics2D, x: Int, y: Int) {
            g2.color = Color.WHITE
            // The two 6×24 bars span x-10..x-4 and x+4..x+10, leaving an 8 px gap centred on x.
            g2.fillRoundRect(x - 10, y - 12, 6, 24, 3, 3)
            g2.fillRoundRect(x + 4, y - 12, 6, 24, 3, 3)
        }

        /** Flèche circulaire + "10" au centre. [backward] = sens anti-horaire (reculer). */
        private fun drawSeek(g2: Graphics2D, x: Int, y: Int, backward: Boolean) {
            // The thick round stroke used for the arrow is saved and restored here, so it does not
            // leak into the label or the next disc outline.
            val oldStroke = g2.stroke
            g2.color = Color.WHITE
            g2.stroke = BasicStroke(2.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            // Arc ~300° avec une ouverture en haut, côté flèche de direction.
            val arc = Arc2D.Float(x - 16f, y - 16f, 32f, 32f, if (backward) 125f else 55f, if (backward) 300f else -300f, Arc2D.OPEN)
            // Arc2D angles are in degrees, counterclockwise from three o'clock. The backward arc
            // starts at 125° and the forward arc at 55°, each sweeping 300°, the forward one
            // clockwise as its mirror.
            g2.draw(arc)
            // pointe de flèche à l'extrémité de l'arc
            val head = java.awt.geom.Path2D.Float()
            if (backward) {
                // The backward and forward arrowheads mirror each other about x, near the top of
                // the 16 px-radius arc.
                head.moveTo(x - 15.5f, y - 14.5f)
                head.lineTo(x - 7f, y - 16.5f)
                head.lineTo(x - 12f, y - 8.5f)
            } else {
                head.moveTo(x + 15.5f, y - 14.5f)
                head.lineTo(x + 7f, y - 16.5f)
                head.lineTo(x + 12f, y - 8.5f)
            }
            head.closePath()
            g2.fill(head)
            g2.stroke = oldStroke
            // "10" au centre
            g2.font = Font("SansSerif", Font.BOLD, 11)
            val label = "10"
            // The label is centred horizontally by its measured width, and y + 4 lowers the
            // baseline so the digits sit near the disc centre.
            val w = g2.fontMetrics.stringWidth(label)
            g2.drawString(label, x - w / 2, y + 4)
        }
    }
}
