/*
 * Turns mouse events on the bars panel into overlay actions. A left press picks one mode: seek
 * drag, volume drag, episode-strip press, or a button found by its hit id. Drag and release then
 * continue whichever mode the press set. A seek is committed only on release, while volume is
 * applied on every drag step. Move, press and drag report activity to the overlay first, and
 * moving the pointer also keeps the hover id, seek hover and cursor current.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.player.DesktopPlayerDrawerTab
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * Listener de mouse do painel de barras: hover, seek, volume, faixa de episódios e botões.
 */
internal class BarsPanelMouseListener(private val overlay: PlayerBarsOverlay, private val barsPanel: PlayerBarsOverlay.BarsPanel) : MouseAdapter() {

    override fun mouseMoved(e: MouseEvent) {
        overlay.onActivity(e.x, e.y, false)
        val s = overlay.state()
        val id = barsPanel.hitId(e.point)
        // Hover id and cursor change only when the hit id changes, which avoids a repaint on every
        // pixel of movement.
        if (id != barsPanel.hoverId) {
            barsPanel.hoverId = id
            barsPanel.cursor = if (id != null || barsPanel.inSeek(e.point, s)) {
                Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            } else {
                Cursor.getDefaultCursor()
            }
            barsPanel.repaint()
        }
        val seekHover = barsPanel.inSeek(e.point, s)
        // Repaints when the seek hover flips, or on any horizontal move over the seek bar, so the
        // hover marker tracks the pointer.
        if (seekHover != barsPanel.seekHovered || (seekHover && barsPanel.seekHoverX != e.x)) {
            barsPanel.seekHovered = seekHover
            barsPanel.seekHoverX = e.x
            barsPanel.repaint()
        }
    }

    override fun mouseExited(e: MouseEvent) {
        barsPanel.hoverId = null
        barsPanel.seekHovered = false
        barsPanel.repaint()
    }

    override fun mousePressed(e: MouseEvent) {
        // Activity is reported for every button before non-left presses are dropped.
        overlay.onActivity(e.x, e.y, true)
        if (e.button != MouseEvent.BUTTON1) {
            return
        }
        val s = overlay.state()
        // Branch order decides overlaps: a point in the seek area wins over volume, volume over
        // the open strip, and the strip over buttons.
        when {
            barsPanel.inSeek(e.point, s) -> {
                barsPanel.seekDragging = true
                // Only a preview fraction is stored here; overlay.onSeek runs on release.
                barsPanel.seekFraction = barsPanel.fractionAt(e.point.x)
                barsPanel.repaint()
            }
            barsPanel.inVolumeTrack(e.point) -> {
                barsPanel.volumeDragging = true
                overlay.onVolume(barsPanel.volumeAt(e.point.x))
            }
            // The press is only recorded here, and release decides between a tap and a drag.
            overlay.stripOpen && barsPanel.stripRect().contains(e.point) -> {
                barsPanel.stripPressActive = true
                barsPanel.stripPressIdx = barsPanel.stripCardIndexAt(e.point)
                barsPanel.stripPressX = e.x
                barsPanel.stripScrollAtPress = barsPanel.stripScrollX
                barsPanel.stripMoved = false
            }
            else -> {
                // A press outside every button does nothing.
                val id = barsPanel.hitId(e.point) ?: return
                when (id) {
                    "back" -> overlay.onBack()
                    "channels" -> overlay.onOpenChannels()
                    "strip" -> {
                        overlay.stripOpen = !overlay.stripOpen
                        if (overlay.stripOpen) {
                            // Opening resets the scroll to -1 and caches the card count from
                            // stripCards().
                            barsPanel.stripScrollX = -1
                            barsPanel.stripCardCount = barsPanel.stripCards().first.size
                        }
                    }
                    "retry" -> overlay.onRetry()
                    "seekBack" -> overlay.onSeekBack()
                    "play" -> overlay.onTogglePlay()
                    "seekFwd" -> overlay.onSeekForward()
                    "fullscreen" -> overlay.onFullscreen()
                    "mute" -> overlay.onToggleMute()
                    "favorite" -> overlay.onFavorite()
                    "prev" -> overlay.onPrevEpisode()
                    "next" -> overlay.onNextEpisode()
                    "audio" -> overlay.onOpenDrawer(DesktopPlayerDrawerTab.AUDIO_SUBS)
                    "subtitles" -> overlay.onOpenDrawer(DesktopPlayerDrawerTab.AUDIO_SUBS)
                    "speed" -> overlay.onCycleSpeed()
                    "variants" -> overlay.onOpenDrawer(DesktopPlayerDrawerTab.VARIANTS)
                    "episodes" -> overlay.onOpenDrawer(DesktopPlayerDrawerTab.EPISODES)
                    "boost" -> overlay.onBoost()
                    "settings" -> overlay.onOpenDrawer(DesktopPlayerDrawerTab.SETTINGS)
                    "aspect" -> overlay.onCycleAspectRatio()
                    "vsr" -> overlay.onVsr()
                    "popout" -> overlay.onPopout()
                }
            }
        }
    }

    override fun mouseDragged(e: MouseEvent) {
        overlay.onActivity(e.x, e.y, true)
        when {
            barsPanel.stripPressActive -> {
                val delta = e.x - barsPanel.stripPressX
                // Once the pointer strays more than 4 px from the press, stripMoved stays true for
                // the rest of the press. Example: press at x=100, drag to 103, no scroll yet; drag
                // to 105, the strip scrolls by 5.
                if (abs(delta) > 4) {
                    barsPanel.stripMoved = true
                }
                if (barsPanel.stripMoved) {
                    // Dragging right lowers the scroll. Example: with scrollAtPress 200, a delta
                    // of 50 gives 150, and a delta of 300 clamps to 0. The upper bound is
                    // stripMaxScroll().
                    barsPanel.stripScrollX = (barsPanel.stripScrollAtPress - delta).coerceIn(0, barsPanel.stripMaxScroll())
                    barsPanel.repaint()
                }
            }
            barsPanel.seekDragging -> {
                barsPanel.seekFraction = barsPanel.fractionAt(e.point.x)
                barsPanel.seekHoverX = e.x
                barsPanel.repaint()
            }
            barsPanel.volumeDragging -> {
                overlay.onVolume(barsPanel.volumeAt(e.point.x))
            }
        }
    }

    override fun mouseReleased(e: MouseEvent) {
        // A strip press returns early, so the seek and volume flags are left untouched.
        if (barsPanel.stripPressActive) {
            barsPanel.stripPressActive = false
            if (!barsPanel.stripMoved) {
                // A tap selects the card only if its index is still inside the current card list.
                // An index of -1 closes the strip, and any other index does nothing.
                if (barsPanel.stripPressIdx >= 0 && barsPanel.stripPressIdx < barsPanel.stripCards().first.size) {
                    overlay.onSelectEpisode(barsPanel.stripPressIdx)
                } else if (barsPanel.stripPressIdx == -1) {
                    overlay.stripOpen = false
                }
            }
            barsPanel.stripPressIdx = -1
            barsPanel.repaint()
            return
        }
        // The single onSeek call for the whole drag happens here.
        if (barsPanel.seekDragging) {
            barsPanel.seekDragging = false
            overlay.onSeek(barsPanel.seekFraction)
        }
        // Cleared on every non-strip release, whether or not a volume drag was active.
        barsPanel.volumeDragging = false
    }

    override fun mouseClicked(e: MouseEvent) {
        val inStrip = overlay.stripOpen && barsPanel.stripRect().contains(e.point)
        // A double click counts as a video double click only with the left button, away from every
        // button and outside the open strip. clickCount must be exactly 2, so a third click does
        // not fire it again.
        if (e.button == MouseEvent.BUTTON1 && e.clickCount == 2 && barsPanel.hitId(e.point) == null && !inStrip) {
            overlay.onVideoDoubleClick()
        }
    }
}
