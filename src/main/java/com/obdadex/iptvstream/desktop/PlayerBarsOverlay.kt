/*
 * Draws a translucent layer of player controls over a video rectangle and turns mouse input into
 * the caller's callbacks. Each repaint reads a fresh BarState from the state provider and clears
 * the hit map. It then paints the HUD, the top bar, the bottom bar, the optional episode strip and
 * the retry button, storing each button's rectangle under a string id. The mouse handlers resolve
 * presses and releases against the rectangles from the most recent paint, so a control can only be
 * clicked after it has been painted, and nothing is clickable while the bars are faded out. Two
 * Swing timers drive the fade and periodic repaints, and strip thumbnails download on daemon
 * threads and trigger a repaint on the event thread. The owner positions the window by calling
 * syncTo and drives visibility of the bars through controlsShown.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.util.WindowsBorderlessFullscreen
import com.obdadex.iptvstream.desktop.util.turkishStrings
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import com.obdadex.iptvstream.desktop.player.DesktopPlayerDrawerTab
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import kotlin.math.abs
import java.util.HashMap
import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.Timer

/**
 * Transparent, non-focusable window laid over the video: a top bar (back, title,
 * badges, aspect, speed, settings, fullscreen) and a bottom transport bar (play,
 * seek ±10 s, prev/next episode, seek bar, volume, time readout and right-aligned
 * action buttons), plus an optional episode strip and a short-lived center HUD.
 * Everything is drawn with Java2D.
 *
 * Every button sits in a fixed, explicit slot whose rectangle is registered in
 * the hit map while painting.
 */
class PlayerBarsOverlay(
    owner: java.awt.Window?,
    private val state: () -> BarState,
    private val onBack: () -> Unit,
    private val onTogglePlay: () -> Unit,
    private val onSeekBack: () -> Unit,
    private val onSeekForward: () -> Unit,
    private val onPrevEpisode: () -> Unit,
    private val onNextEpisode: () -> Unit,
    private val onSeek: (Float) -> Unit,
    private val onVolume: (Int) -> Unit,
    private val onToggleMute: () -> Unit,
    /** (episode cards, current index) — everything the bar needs to render the strip locally. */
    private val episodes: () -> Pair<List<EpisodeCard>, Int>,
    /** Plays the episode at the given index. */
    private val onSelectEpisode: (Int) -> Unit,
    private val onAudio: () -> Unit,
    private val onSubtitles: () -> Unit,
    private val onFavorite: () -> Unit,
    private val onFullscreen: () -> Unit,
    private val onRetry: () -> Unit,
    private val onActivity: (Int, Int, Boolean) -> Unit,
    private val onVideoDoubleClick: () -> Unit,
    private val onBoost: () -> Unit = {},
    private val onVsr: () -> Unit = {},
    private val onVariants: () -> Unit = {},
    private val onPopout: () -> Unit = {},
    private val accentArgb: Int = 0xFFE30A17.toInt(),
    private val onCycleAspectRatio: () -> Unit = {},
    private val onCycleSpeed: () -> Unit = {},
    private val onOpenDrawer: (DesktopPlayerDrawerTab) -> Unit = {},
    private val onOpenChannels: () -> Unit = {},
) : JWindow(owner) {

    // Snapshot of player state that is pulled through the state lambda on every paint and every
    // press and is never stored. Position, duration and buffered values only matter when live is
    // false and durationMs is above zero; otherwise the seek bar, tooltip and end-time readout are
    // skipped.
    data class BarState(
        val title: String,
        val status: String,
        val failed: Boolean,
        val buffering: Boolean,
        /** Channel logo URL. */
        val logoUrl: String = "",
        /** Backdrop image URL. */
        val backdropUrl: String = "",
        /** 0..1 buffer fraction. */
        val bufferPct: Float = 0f,
        val playing: Boolean,
        val live: Boolean,
        val catchup: Boolean = false,
        val positionMs: Long,
        val durationMs: Long,
        val bufferedMs: Long = 0,
        /** Append the wall-clock end time to the time readout. */
        val showEndTime: Boolean = false,
        val volume: Int,
        val muted: Boolean,
        val boost: Int = 100,
        val vsrOn: Boolean = false,
        val favorite: Boolean,
        val hasPrev: Boolean,
        val hasNext: Boolean,
        val hasEpisodes: Boolean,
        val hasVariants: Boolean = false,
        val fullscreen: Boolean,
        /** Current aspect ratio mode: "auto" | "16:9" | "4:3" | "fill". */
        val aspectRatio: String = "auto",
        /** Current playback speed. */
        val speed: Float = 1f,
        /** Resolution badge from the stream ("1080p", "4K", "FHD" …); blank uses a default. */
        val qualityLabel: String = "",
    )

    /** One card of the episode strip: label, title and thumbnail URL. */
    data class EpisodeCard(val label: String, val title: String, val thumbUrl: String)

    /** All user-visible strings of the bar are data — the defaults are Turkish. */
    data class Labels(
        val episodes: String = turkishStrings.episodes,
        val episodeHint: String = turkishStrings.playerEpisodeScrollHint,
        val nowPlaying: String = "▶ ${turkishStrings.playerPlaying.uppercase()}",
        val nextEpisode: String = turkishStrings.playerNextEpisode,
        val prevEpisode: String = turkishStrings.playerPrevEpisode,
        val audio: String = turkishStrings.playerAudio,
        val subtitles: String = turkishStrings.playerSubtitles,
        val boost: String = turkishStrings.playerBoost,
        val variants: String = turkishStrings.playerVariants,
        val favorite: String = turkishStrings.favorites,
        val popout: String = turkishStrings.multiviewPopout,
        val liveBadge: String = turkishStrings.liveBadge,
        val liveNow: String = turkishStrings.liveNow,
        val catchupBadge: String = "CATCH-UP",
        val channels: String = turkishStrings.playerChannels,
        val failedMsg: String = turkishStrings.playerFailedMsg,
        val retry: String = turkishStrings.retry,
        val aspectAuto: String = turkishStrings.autoLabel,
        val aspectFill: String = turkishStrings.aspectFillLabel,
    )

    /** Strings shown by the bars. */
    var labels: Labels = Labels()

    // Content pane that owns all painting, hit testing and drag state; the outer window only holds
    // fade and HUD state shared with it.
    private val panel = BarsPanel()

    /** Whole-overlay opacity, animated towards [controlsShown]. */
    private var alpha = 1f
    // Set by the owner; the fade timer moves alpha by 0.08 per 16 ms tick toward 1 or 0, so a full
    // fade in or out takes 13 ticks, about 210 ms.
    var controlsShown = true
    /** Episode strip visible above the bottom bar. */
    var stripOpen = false

    /** Center HUD — short-lived feedback (“10 sn İleri”, “Ses %60”). */
    private var hudTitle: String? = null
    private var hudDetail: String? = null
    // When non-null, the HUD pill grows from 54 to 72 px high and shows a progress bar filled to
    // this fraction, clamped to 0..1.
    private var hudProgress: Float? = null
    private var hudIcon: String = ""
    // Absolute wall-clock time in ms; paintCenterHud draws nothing at or after it and fades the
    // pill during the last 300 ms before it.
    private var hudExpiryMs: Long = 0L

    // Replaces every HUD field and restarts the 1400 ms lifetime, so rapid repeated calls keep one
    // pill on screen showing the latest text. The pill stays fully opaque for the first 1100 ms,
    // then alpha = remaining/300; with 150 ms left it is drawn at 0.5.
    fun triggerHud(icon: String, title: String, detail: String? = null, progress: Float? = null) {
        hudIcon = icon
        hudTitle = title
        hudDetail = detail
        hudProgress = progress
        // Expiry is measured from the system clock, which is the same clock paintCenterHud and the
        // fade timer compare against.
        hudExpiryMs = System.currentTimeMillis() + 1400L
        panel.repaint()
    }

    // A javax.swing.Timer, so this body runs on the event dispatch thread and can touch alpha and
    // repaint without extra synchronization.
    private val fadeTimer = Timer(16) {
        val target = if (controlsShown) 1f else 0f
        var dirty = false
        if (alpha != target) {
            // The clamp makes alpha land exactly on 0 or 1: from 0.96 adding 0.08 gives 1.04,
            // clamped to 1, which equals the target, so later ticks stop changing it.
            alpha = (alpha + if (controlsShown) 0.08f else -0.08f).coerceIn(0f, 1f)
            dirty = true
        }
        // Keep repainting while the HUD is visible or fading out.
        if (System.currentTimeMillis() < hudExpiryMs + 300) dirty = true
        // Repainting only when the fade or HUD is active means an idle overlay costs no painting
        // from this timer.
        if (dirty) panel.repaint()
    }

    // Advanced in 36° steps by the 100 ms timer below, which gives ten steps per full turn, one
    // turn per second.
    private var spinnerAngle = 0
    /** The 100 ms spinner repaint; stopped with the fade timer in dispose(). */
    private var spinnerTimer: Timer

    init {
        // A fully transparent background colour makes the window per-pixel translucent, so only
        // what the panel paints covers the video.
        background = Color(0, 0, 0, 0)
        // With a non-focusable window state, keyboard focus stays with whatever window the player
        // already has focused.
        focusableWindowState = false
        contentPane = panel
        // The window must not take focus away from the player.
        // `isFocusableWindowState = false` does most of it, but Windows also needs
        // the no-activate style.
        fadeTimer.start()

        // Ticks every 100 ms and repaints only while the bars are at least partly visible or the
        // stream is buffering. This periodic repaint is also what makes hover changes from
        // mouseMoved show up, since the mouse handlers do not repaint on hover.
        spinnerTimer = Timer(100) {
            if (alpha > 0f || state().buffering) {
                spinnerAngle = (spinnerAngle + 36) % 360
                panel.repaint()
            }
        }
        spinnerTimer.start()
    }

    // The native window handle exists only after super.addNotify, so the no-activate style has to
    // be applied after it; it runs again whenever a new peer is created.
    override fun addNotify() {
        super.addNotify()
        WindowsBorderlessFullscreen.makeNoActivate(this)
    }

    /** Keeps the overlay over the video's rectangle on the owner window. */
    fun syncTo(videoBounds: Rectangle?) {
        // A null or empty rectangle hides the overlay; this method never makes it visible again,
        // so showing it is left to the caller.
        if (videoBounds == null || videoBounds.isEmpty) {
            if (isVisible) isVisible = false
            return
        }
        // Comparing first avoids a native reshape when the caller syncs every frame with unchanged
        // bounds.
        if (bounds != videoBounds) bounds = videoBounds
    }

    // All geometry is derived from the panel's current width and height at the moment it is used,
    // so painting and hit testing agree after any resize.
    private inner class BarsPanel : JComponent() {
        private val topH = 80
        private val bottomH = 96
        /**
         * Top edge of the bottom bar; on a 1280x720 panel it is 720 - 96 = 624.
         */
        private fun bottomTop() = height - bottomH
        /**
         * Seek track area with a 16 px margin each side; in the 1280x720 example it is (16, 630,
         * 1248, 20).
         */
        private fun seekRect() = Rectangle(16, bottomTop() + 6, width - 32, 20)
        /**
         * Same height as seekRect; paintBottomBar uses it to place the controls row at bottomTop +
         * 20 + 34, which is y 678 on a 720 px panel.
         */
        private val seekH = 20

        init {
            // A non-opaque component makes Swing skip filling the background, so the video under
            // the transparent window stays visible.
            isOpaque = false
            // One adapter instance serves both listener kinds, so drag state set in mousePressed
            // is still there in mouseDragged and mouseReleased.
            val mouse = BarsPanelMouseListener()
            addMouseListener(mouse)
            addMouseMotionListener(mouse)
            // The wheel only acts inside the open strip, and the event is consumed only there.
            // Each notch moves 56 px, clamped by stripMaxScroll using the card count cached by the
            // last paintStrip.
            addMouseWheelListener { e ->
                if (stripOpen && stripRect().contains(e.point)) {
                    stripScrollX = (stripScrollX + e.wheelRotation * 56).coerceIn(0, stripMaxScroll())
                    repaint()
                    e.consume()
                }
            }
        }
        private inner class BarsPanelMouse : java.awt.event.MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) {
                // The third onActivity argument is true only for entry; exit and move report
                // false.
                onActivity(e.x, e.y, true)
            }

            override fun mouseExited(e: MouseEvent) {
                // Clearing the hover id stops a button from staying highlighted after the pointer
                // leaves; the next repaint shows it.
                hoverId = null
                onActivity(e.x, e.y, false)
            }

            override fun mouseMoved(e: MouseEvent) {
                // The hover id comes from the rectangles of the last paint, and seekHoverX feeds
                // the time tooltip drawn in paintBottomBar.
                hoverId = hitId(e.point)
                seekHovered = inSeek(e.point, state())
                seekHoverX = e.x
                onActivity(e.x, e.y, false)
            }

            /**
             * Checks run in a fixed priority: double click, failed state, seek bar, volume track,
             * then episode strip. The first press of a double click has already gone through this
             * whole path before the second press arrives with clickCount 2.
             */
            override fun mousePressed(e: MouseEvent) {
                if (e.clickCount == 2) {
                    onVideoDoubleClick()
                    return
                }
                val s = state()
                // While playback has failed, a press can only trigger retry, judged by the hover
                // id from the last move rather than the press point. The release handler below
                // still dispatches by hit id.
                if (s.failed) {
                    if (hoverId == "retry") onRetry()
                    return
                }
                // A seek press only previews: seekFraction drives the drawn position, and onSeek
                // is sent once on release.
                if (inSeek(e.point, s)) {
                    seekDragging = true
                    seekFraction = fractionAt(e.x)
                    repaint()
                    return
                }
                // Volume is applied immediately on press and again on every drag step, so release
                // has nothing left to send.
                if (inVolumeTrack(e.point)) {
                    volumeDragging = true
                    onVolume(volumeAt(e.x))
                    repaint()
                    return
                }
                // Records where the press started and the scroll at that moment so that release
                // can tell a tap on a card from a drag of the strip.
                if (stripOpen && stripRect().contains(e.point)) {
                    stripPressActive = true
                    stripPressX = e.x
                    stripScrollAtPress = stripScrollX
                    stripMoved = false
                    stripPressIdx = stripCardIndexAt(e.point)
                }
            }

            override fun mouseDragged(e: MouseEvent) {
                // Only one of the three drag flags is set by a press, so the order here just picks
                // whichever gesture started.
                when {
                    seekDragging -> {
                        seekFraction = fractionAt(e.x)
                        repaint()
                    }
                    volumeDragging -> {
                        onVolume(volumeAt(e.x))
                        repaint()
                    }
                    stripPressActive -> {
                        val dx = e.x - stripPressX
                        // Once the pointer has moved more than 5 px the gesture counts as a drag
                        // for the rest of this press, even if it returns to the start.
                        if (kotlin.math.abs(dx) > 5) stripMoved = true
                        // Scroll moves opposite to the pointer: dragging 40 px right from scroll
                        // 200 gives 160, clamped to 0..stripMaxScroll.
                        stripScrollX = (stripScrollAtPress - dx).coerceIn(0, stripMaxScroll())
                        repaint()
                    }
                }
            }

            override fun mouseReleased(e: MouseEvent) {
                if (seekDragging) {
                    // The seek target is taken from the release x; releasing at x 640 on the 1248
                    // px track starting at 16 gives (640 - 16) / 1248 = 0.5.
                    val frac = fractionAt(e.x)
                    // The flag is cleared before calling out, so a repaint triggered by onSeek
                    // draws the position from state instead of the drag preview.
                    seekDragging = false
                    onSeek(frac)
                    return
                }
                if (volumeDragging) {
                    volumeDragging = false
                    return
                }
                if (stripPressActive) {
                    // Strip presses end here whether or not they land on a card; index -1
                    // (outside) and -2 (gap) both fail the >= 0 test, so they select nothing.
                    stripPressActive = false
                    // Tap = play, drag = just scroll (user keeps their place).
                    if (!stripMoved && stripPressIdx >= 0) onSelectEpisode(stripPressIdx)
                    return
                }
                // Buttons fire on release, using the release point against the hit map of the last
                // paint; the press point is not compared, so the button under the pointer at
                // release is the one triggered. An id with no branch here, or no hit at all, does
                // nothing.
                when (hitId(e.point)) {
                    "back" -> onBack()
                    "play" -> onTogglePlay()
                    "seekBack" -> onSeekBack()
                    "seekFwd" -> onSeekForward()
                    "prev" -> onPrevEpisode()
                    "next" -> onNextEpisode()
                    "mute" -> onToggleMute()
                    "audio" -> onAudio()
                    "subtitles" -> onSubtitles()
                    "boost" -> onBoost()
                    "vsr" -> onVsr()
                    "variants" -> onVariants()
                    "favorite" -> onFavorite()
                    "popout" -> onPopout()
                    "fullscreen" -> onFullscreen()
                    "strip" -> { stripOpen = !stripOpen; repaint() }
                    "episodes" -> onOpenDrawer(DesktopPlayerDrawerTab.EPISODES)
                    "channels" -> onOpenChannels()
                    "aspect" -> onCycleAspectRatio()
                    "speed" -> onCycleSpeed()
                }
            }
        }

        /**
         * Listener de mouse do painel de barras: hover, seek, volume, faixa de episódios e botões.
         */
        private inner class BarsPanelMouseListener : MouseAdapter() {
            private val overlay get() = this@PlayerBarsOverlay
            private val barsPanel get() = this@BarsPanel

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

        /**
         * Seeking needs a non-live stream with a known duration. It tests seekRect geometry, not
         * the hit map, so it also responds while the bars are faded out.
         */
        private fun inSeek(p: Point, s: BarState) = !s.live && s.durationMs > 0 && seekRect().contains(p)
        private fun fractionAt(x: Int): Float {
            val r = seekRect()
            // coerceAtLeast(1) avoids dividing by zero on a zero-width panel, and the clamp makes
            // drags past either end give exactly 0 or 1.
            return ((x - r.x).toFloat() / r.width.coerceAtLeast(1)).coerceIn(0f, 1f)
        }

        private var hoverId: String? = null
        private var seekDragging = false
        private var seekFraction = 0f
        private var volumeDragging = false
        /**
         * Read from the hit map, so it is null before the bottom bar has been painted and whenever
         * the bars are hidden.
         */
        private fun volumeTrackRect() = hits["volTrack"]
        private fun inVolumeTrack(p: Point) = volumeTrackRect()?.contains(p) == true
        private fun volumeAt(x: Int): Int {
            // 50 is returned when no track rectangle exists. Otherwise the padded 78 px hit
            // rectangle is used, so its left edge gives 0, a point 39 px in gives 50, and anything
            // past the right edge is clamped to 100.
            val r = volumeTrackRect() ?: return 50
            return (((x - r.x).toFloat() / r.width.coerceAtLeast(1)) * 100).toInt().coerceIn(0, 100)
        }
        /**
         * Rebuilt on every paint and keyed by button id; a later registration under the same id
         * replaces the earlier one.
         */
        private val hits = HashMap<String, Rectangle>()
        private var seekHovered = false
        private var seekHoverX = 0

        /** Press state on the strip, kept to tell a “click” from a “swipe”. */
        private var stripPressActive = false
        /**
         * Card index captured at press time: a card index, -1 outside the card rows, or -2 in a
         * gap.
         */
        private var stripPressIdx = -1
        private var stripPressX = 0
        private var stripScrollAtPress = 0
        private var stripMoved = false

        /** Cached episode count for scroll limits (filled in by paintStrip()). */
        private var stripCardCount = 0

        /**
         * HashMap iteration order is unspecified, so if two rectangles overlap, either id may be
         * returned.
         */
        private fun hitId(p: Point) = hits.entries.firstOrNull { it.value.contains(p) }?.key

        /** Episode strip geometry (only when open) — above the bottom bar. */
        private val stripCardW = 136
        /**
         * Cards advance by stripCardW + stripCardGap = 146 px; stripCardIndexAt, paintStrip and
         * stripContentW all rely on this same stride.
         */
        private val stripCardGap = 10
        private val stripPad = 10
        private fun stripH() = 96
        /**
         * Sits 12 px above the bottom bar; on a 1280x720 panel it is (10, 516, 1260, 96).
         */
        private fun stripRect() = Rectangle(stripPad, bottomTop() - stripH() - 12, width - stripPad * 2, stripH())

        /** Last drawn card set (cached ~500 ms so that scrolling does not re-query for every frame).
         *  Falls back to (empty list, -1) when the provider throws. */
        private var stripCardsCache: Pair<List<EpisodeCard>, Int>? = null
        private var stripCardsCacheAt = 0L
        private fun stripCards(): Pair<List<EpisodeCard>, Int> {
            val now = System.currentTimeMillis()
            // A cached result younger than 500 ms is returned as-is, even an empty one.
            stripCardsCache?.let { if (now - stripCardsCacheAt < 500) return it }
            // Any exception from the provider becomes an empty list, which makes paintStrip close
            // the strip on that paint.
            val fresh = runCatching { episodes() }.getOrDefault(emptyList<EpisodeCard>() to -1)
            stripCardsCache = fresh
            stripCardsCacheAt = now
            return fresh
        }

        /** Horizontal scroll in px; re-anchored on the current episode whenever it is negative. */
        private var stripScrollX = 0
        /**
         * Total scrollable width: 20 cards give 20 * 146 + 20 = 2940 px.
         */
        private fun stripContentW(cardCount: Int) =
            cardCount * (stripCardW + stripCardGap) + stripPad * 2
        /**
         * With 20 cards and a 1260 px strip the limit is 2940 - 1260 = 1680. It never goes below
         * 0, so a short list cannot scroll.
         */
        private fun stripMaxScroll(cardCount: Int = stripCardCount) =
            (stripContentW(cardCount) - stripRect().width).coerceAtLeast(0)

        /**
         * Index of the card under the point: -1 outside the card rows, -2 in the gap
         * between cards (which should neither open it nor “click through” anywhere).
         */
        private fun stripCardIndexAt(p: Point): Int {
            // Returns a card only when the point lies inside the strip, within the card band and
            // on a card rather than a gap.
            val r = stripRect()
            if (!r.contains(p)) return -1
            // The card band runs from 8 px below the strip top for stripH - 16 = 80 px, matching
            // cardY and cardH in paintStrip.
            if (p.y - (r.y + 8) !in 0..(stripH() - 16)) return -1
            // Same x origin paintStrip uses for card 0, so drawing and hit testing line up at any
            // scroll.
            val startX = r.x + stripPad - stripScrollX
            // With no cards counted yet (before the first strip paint) every point reports -1.
            val count = stripCardCount.takeIf { it > 0 } ?: return -1
            // Example at scroll 0, where startX is 20: x 170 gives 150 / 146 = 1, card 1 spans
            // 166..302, so 1 is returned. x 160 gives index 0, whose card spans 20..156, so it is
            // a gap and -2 is returned.
            val idx = (p.x - startX) / (stripCardW + stripCardGap)
            if (idx !in 0 until count) return -2
            val cardX = startX + idx * (stripCardW + stripCardGap)
            return if (p.x in cardX..(cardX + stripCardW)) idx else -2
        }

        override fun paintComponent(g: Graphics) {
            // The cast relies on Swing passing a Graphics2D to paintComponent, which it does for
            // standard painting.
            val g2 = g as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            val s = state()
            // Clearing first means only controls drawn in this pass can be hit; anything hidden or
            // skipped this frame is not clickable.
            hits.clear()

            // The HUD is painted before the alpha check so feedback still appears while the bars
            // are faded out.
            paintCenterHud(g2)

            // Below this threshold no bars are drawn and no hit rectangles are registered, so the
            // overlay passes no clicks to buttons until it fades back in.
            if (alpha <= 0.01f) {
                // Bars hidden, but keep the thin progress line so position is always visible.
                if (!s.live && s.durationMs > 0) {
                    g2.color = Color(255, 255, 255, 45)
                    g2.fillRect(0, height - 3, width, 3)
                    // At 30 minutes into a 60 minute stream on a 1280 px panel the accent line is
                    // 640 px wide.
                    val p = (s.positionMs.toFloat() / s.durationMs).coerceIn(0f, 1f)
                    g2.color = Color(accentArgb)
                    g2.fillRect(0, height - 3, (width * p).toInt(), 3)
                }
                return
            }
            paintTopBar(g2, s)
            paintBottomBar(g2, s)
            // The strip and retry button are drawn last so they sit on top of the bar gradients.
            if (stripOpen) paintStrip(g2)
            if (s.failed) paintRetryButton(g2)
        }

        /** Remote thumbnail cache for strip cards — downloaded in the background, painted once loaded. */
        private val stripThumbCache = java.util.concurrent.ConcurrentHashMap<String, java.awt.image.BufferedImage>()
        /**
         * URLs that failed once are never requested again while this panel exists, so a broken
         * link costs one attempt.
         */
        private val stripThumbFailed = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
        /**
         * Set of URLs with a download in flight; add returning false keeps a second fetch of the
         * same URL from starting.
         */
        private val stripThumbLoading = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<String, Boolean>())
        /**
         * A cached pool creates threads as needed for concurrent misses; daemon threads do not
         * keep the JVM running on exit.
         */
        private val stripThumbExecutor = java.util.concurrent.Executors.newCachedThreadPool { r ->
            Thread(r, "player-strip-thumb").apply { isDaemon = true }
        }
        /**
         * 24-hour hour:minute pattern in the default locale, used only from paintBottomBar on the
         * event thread.
         */
        private val endTimeFmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())

        /** Returns a cached thumbnail; fetches the misses in the background and repaints when they arrive. */
        private fun stripThumb(url: String): java.awt.image.BufferedImage? {
            // Blank URLs and known failures go straight to the placeholder without any network
            // activity.
            if (url.isBlank() || url in stripThumbFailed) return null
            stripThumbCache[url]?.let { return it }
            // Only the caller that adds the URL first submits a download; later paints just fall
            // through to null until it finishes.
            if (stripThumbLoading.add(url)) {
                stripThumbExecutor.submit {
                    val img = runCatching {
                        val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection)
                        conn.connectTimeout = 4000
                        conn.readTimeout = 6000
                        conn.instanceFollowRedirects = true
                        conn.setRequestProperty("User-Agent", "MediaClient/1.0")
                        try {
                            // Any status other than 200 counts as a miss. ImageIO.read returns
                            // null for unsupported image data, which is also treated as a failure
                            // below.
                            if (conn.responseCode == 200) javax.imageio.ImageIO.read(conn.inputStream) else null
                        } finally {
                            conn.disconnect()
                        }
                    }.getOrNull()
                    // The result is recorded before the URL leaves the loading set, so a paint
                    // running in between always finds the URL in one of the three collections and
                    // cannot start a duplicate fetch.
                    if (img != null) stripThumbCache[url] = img else stripThumbFailed.add(url)
                    stripThumbLoading.remove(url)
                    // The repaint is posted to the event thread because this code runs on a pool
                    // thread.
                    javax.swing.SwingUtilities.invokeLater { repaint() }
                }
            }
            // A miss returns null immediately, and the caller draws the initial-letter block until
            // the image arrives.
            return null
        }

        private fun paintStrip(g2: Graphics2D) {
            val (cards, currentIdx) = stripCards()
            // The count is stored so that wheel scrolling, drag clamping and stripCardIndexAt,
            // which run between paints, use the same card count as the drawing.
            stripCardCount = cards.size
            // An empty list closes the strip, so opening it when there are no episodes closes it
            // again on the next paint.
            if (cards.isEmpty()) {
                stripOpen = false
                return
            }
            val a = alpha
            val r = stripRect()
            // Centre the current episode when the scroll position has been reset.
            if (stripScrollX < 0) {
                // Scroll that puts the current card's centre in the middle: index 10 on a 1260 px
                // strip gives 10 + 1460 + 68 - 630 = 908, then clamped to the maximum scroll.
                val anchor = (stripPad + currentIdx.coerceAtLeast(0) *
                    (stripCardW + stripCardGap) + stripCardW / 2 - r.width / 2)
                stripScrollX = anchor.coerceIn(0, stripMaxScroll(cards.size))
            }

            // Panel backdrop.
            g2.color = Color(10, 12, 18, (215 * a).toInt())
            // Backdrop and border alphas are scaled by the overlay alpha so the strip fades
            // together with the bars.
            g2.fillRoundRect(r.x, r.y, r.width, r.height, 14, 14)
            g2.color = Color(255, 255, 255, (38 * a).toInt())
            g2.drawRoundRect(r.x, r.y, r.width, r.height, 14, 14)

            val cardY = r.y + 8
            // Cards are 80 px tall, and the thumbnail takes 62% of that, which truncates to 49 px.
            val cardH = r.height - 16
            val thumbH = (cardH * 0.62f).toInt()

            // Only draw the cards in the visible range.
            val firstVisible = ((stripScrollX - stripCardW) / (stripCardW + stripCardGap)).coerceAtLeast(0)
            // At scroll 908 on a 1260 px strip: (908 + 1260) / 146 + 1 = 15, an exclusive end,
            // capped to the list size.
            val lastVisible = (((stripScrollX + r.width) / (stripCardW + stripCardGap)) + 1)
                .coerceAtMost(cards.size)
            // Clipping to the strip rectangle trims cards that are partly scrolled out; the clip
            // is cleared after the loop.
            g2.setClip(r.x, r.y, r.width, r.height)
            for (i in firstVisible until lastVisible) {
                val card = cards[i]
                // Same position formula as stripCardIndexAt, so a card is hit exactly where it is
                // drawn.
                val cx = r.x + stripPad + i * (stripCardW + stripCardGap) - stripScrollX
                val isCurrent = i == currentIdx

                // Card body + accent border for the current episode.
                g2.color = if (isCurrent) accentA(0.22f) else Color(255, 255, 255, (14 * a).toInt())
                g2.fillRoundRect(cx, cardY, stripCardW, cardH, 8, 8)
                if (isCurrent) {
                    g2.color = accentA(0.9f)
                    g2.stroke = java.awt.BasicStroke(2f)
                    g2.drawRoundRect(cx, cardY, stripCardW, cardH, 8, 8)
                }

                // Thumbnail, otherwise an initial-letter block.
                val tx = cx + 5; val ty = cardY + 5; val tw = stripCardW - 10
                // May start a background download; the first paint of a new URL always takes the
                // placeholder branch.
                val img = stripThumb(card.thumbUrl)
                if (img != null) {
                    // Fit-centre so the poster is not cropped out.
                    val sc = minOf(tw.toFloat() / img.width, thumbH.toFloat() / img.height)
                    val dw = (img.width * sc).toInt(); val dh = (img.height * sc).toInt()
                    // Bilinear filtering is applied only for the scaled thumbnail, and the
                    // previous hint, when one was set, is put back afterwards (a null hint throws).
                    val oldInterp = g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION)
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                    g2.drawImage(img, tx + (tw - dw) / 2, ty + (thumbH - dh) / 2, dw, dh, null)
                    if (oldInterp != null) g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterp)
                } else {
                    g2.color = Color(255, 255, 255, (10 * a).toInt())
                    g2.fillRoundRect(tx, ty, tw, thumbH, 4, 4)
                    g2.color = Color(255, 255, 255, (60 * a).toInt())
                    g2.font = Font("SansSerif", Font.BOLD, 13)
                    // Uses the label's first character in upper case, or '?' for an empty label.
                    val ch = card.label.firstOrNull()?.uppercaseChar() ?: '?'
                    val cw = g2.fontMetrics.charWidth(ch)
                    // İnisiyal merkezde dursun.
                    g2.drawString("$ch", tx + (tw - cw) / 2, ty + thumbH / 2 + 5)
                }

                // Episode label + title line.
                g2.font = Font("SansSerif", Font.BOLD, 10)
                g2.color = Color(255, 255, 255, (235 * a).toInt())
                // Label and title are shortened with a trailing ellipsis to the card width minus
                // 12 px.
                g2.drawString(ellipsize(card.label, g2.fontMetrics, stripCardW - 12), cx + 7, cardY + thumbH + 16)
                if (card.title.isNotBlank()) {
                    g2.font = Font("SansSerif", Font.PLAIN, 10)
                    g2.color = Color(200, 208, 220, (200 * a).toInt())
                    g2.drawString(ellipsize(card.title, g2.fontMetrics, stripCardW - 12), cx + 7, cardY + thumbH + 30)
                }

                // Oynayan için minik play rozeti.
                if (isCurrent) {
                    g2.color = accentA(1f)
                    g2.fillOval(cx + stripCardW - 14, cardY + 5, 8, 8)
                    g2.color = Color.BLACK
                    g2.fillOval(cx + stripCardW - 12, cardY + 7, 4, 4)
                }
            }
            g2.setClip(null)

            // Yumuşak kenar soluklaşması — kartlar panel kenarında kesilmesin.
            val fade = 26
            // The gradient starts at the backdrop colour and alpha, so cards appear to fade into
            // the panel edge instead of ending with a hard cut.
            val lg = java.awt.GradientPaint(r.x.toFloat(), 0f, Color(10, 12, 18, (215 * a).toInt()),
                (r.x + fade).toFloat(), 0f, Color(10, 12, 18, 0))
            g2.paint = lg; g2.fillRect(r.x, r.y, fade, r.height)
            val rg = java.awt.GradientPaint((r.x + r.width - fade).toFloat(), 0f, Color(10, 12, 18, 0),
                (r.x + r.width).toFloat(), 0f, Color(10, 12, 18, (215 * a).toInt()))
            g2.paint = rg; g2.fillRect(r.x + r.width - fade, r.y, fade, r.height)
        }

        /**
         * Tek tık büyük yeniden‑dene düğmesi; akış hata verdiğinde ortada gösterilir.
         */
        private fun paintRetryButton(g2: Graphics2D) {
            // The retry pill is sized from its label plus 36 px of padding, and it is centred
            // horizontally at 55% of the panel height.
            val a = alpha
            val label = "↻ ${labels.retry}"
            g2.font = Font("SansSerif", Font.BOLD, 13)
            val fm = g2.fontMetrics
            val w = fm.stringWidth(label) + 36
            val h = 44
            val x = (width - w) / 2
            val y = (height * 0.55f).toInt() - h / 2
            val r = Rectangle(x, y, w, h)
            // Registering this id is what lets mousePressed's hover check reach onRetry while
            // playback has failed.
            hits["retry"] = r
            val hover = hoverId == "retry"
            g2.color = Color(18, 22, 30, ((if (hover) 245 else 225) * a).toInt())
            g2.fillRoundRect(r.x, r.y, r.width, r.height, 22, 22)
            g2.color = accentA(1f)
            g2.stroke = java.awt.BasicStroke(1.6f)
            g2.drawRoundRect(r.x, r.y, r.width, r.height, 22, 22)
            g2.color = Color(255, 255, 255, (245 * a).toInt())
            g2.drawString(label, r.x + 18, r.y + h / 2 + 5)
        }

        /** Tonal variant of the accent colour for thin UI elements (ring, border, dot). */
        private fun accentA(f: Float): Color {
            // The requested fraction is multiplied by the overlay alpha: 0.22 at full opacity
            // gives alpha 56, and at half fade it gives 28.
            val c = Color(accentArgb)
            return Color(c.red, c.green, c.blue, (f * alpha * 255).toInt().coerceIn(0, 255))
        }

        /**
         * Left items are laid out left to right from x 20 (back, title, badges, status line).
         * Right items are laid out right to left from width - 20 (fullscreen, settings, speed,
         * aspect).
         */
        private fun paintTopBar(g2: Graphics2D, s: BarState) {
            val a = alpha
            g2.paint = java.awt.GradientPaint(
                0f, 0f, Color(8, 10, 15, (225 * a).toInt()),
                0f, topH.toFloat(), Color(8, 10, 15, 0),
            )
            g2.fillRect(0, 0, width, topH)

            // Vertical centre of the top row; button rectangles are placed at cy - 18 and text
            // baselines are offset from it.
            val cy = 34
            var x = 20
            // Back circle button.
            val backR = Rectangle(x, cy - 18, 36, 36)
            hits["back"] = backR
            val hover = hoverId == "back"
            g2.color = if (hover) Color(255, 255, 255, (45 * a).toInt()) else Color(255, 255, 255, (20 * a).toInt())
            g2.fillOval(backR.x, backR.y, backR.width, backR.height)
            g2.color = Color(255, 255, 255, (230 * a).toInt())
            g2.stroke = java.awt.BasicStroke(2.2f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND)
            val bx = backR.x + 18
            // Three round-capped lines draw a left-pointing arrow centred in the back circle.
            g2.drawLine(bx - 4, cy, bx + 5, cy)
            g2.drawLine(bx - 4, cy, bx + 1, cy - 5)
            g2.drawLine(bx - 4, cy, bx + 1, cy + 5)

            x += 46
            g2.font = Font("SansSerif", Font.BOLD, 15)
            g2.color = Color(255, 255, 255, (250 * a).toInt())
            // Leaves 340 px for the right-hand buttons, with a floor of 100 px: at width 1280 and
            // x 66 the title may use 874 px.
            val titleMaxW = (width - x - 340).coerceAtLeast(100)
            val title = ellipsize(s.title, g2.fontMetrics, titleMaxW)
            g2.drawString(title, x, cy - 3)

            val titleW = g2.fontMetrics.stringWidth(title)
            // Badges follow the title's drawn, possibly ellipsized, width plus a 12 px gap.
            var badgeX = x + titleW + 12
            if (s.live) {
                // Canlı rozeti: kırmızı hap + beyaz nokta + yazı.
                val pw = 68
                g2.color = Color(220, 20, 40, (190 * a).toInt())
                g2.fillRoundRect(badgeX, cy - 15, pw, 20, 10, 10)
                g2.color = Color(255, 255, 255, (255 * a).toInt())
                g2.fillOval(badgeX + 8, cy - 8, 7, 7)
                g2.font = Font("SansSerif", Font.BOLD, 10)
                g2.drawString(labels.liveBadge, badgeX + 21, cy - 1)
                badgeX += pw + 8
            } else if (s.catchup) {
                g2.font = Font("SansSerif", Font.BOLD, 10)
                val tw = g2.fontMetrics.stringWidth(labels.catchupBadge) + 16
                g2.color = Color(255, 179, 0, (200 * a).toInt())
                g2.fillRoundRect(badgeX, cy - 15, tw, 20, 10, 10)
                g2.color = Color(30, 22, 4, (240 * a).toInt())
                g2.drawString(labels.catchupBadge, badgeX + 8, cy - 1)
                badgeX += tw + 8
            }
            // Quality badge — a neutral pill.
            val quality = s.qualityLabel.ifBlank { if (s.live) "HD" else "1080p FHD" }
            g2.font = Font("SansSerif", Font.BOLD, 10)
            val pw = g2.fontMetrics.stringWidth(quality) + 14
            g2.color = Color(255, 255, 255, (30 * a).toInt())
            g2.fillRoundRect(badgeX, cy - 15, pw, 20, 6, 6)
            g2.color = Color(220, 230, 245, (220 * a).toInt())
            g2.drawString(quality, badgeX + 7, cy - 1)

            g2.font = Font("SansSerif", Font.PLAIN, 11)
            g2.color = if (s.failed) Color(240, 70, 70, (240 * a).toInt()) else Color(165, 175, 195, (200 * a).toInt())
            // On failure the status line is replaced by the failure message in red.
            g2.drawString(if (s.failed) labels.failedMsg else s.status, x, cy + 14)

            // Sağ taraf: tam‑ekran butonu sağda, sonra ayarlar (dişli) bitişiğinde.
            var rx = width - 20
            // The fullscreen slot is 36 px wide at width - 56; each earlier slot is placed left of
            // the previous one.
            rx -= 36
            val fsR = Rectangle(rx, cy - 18, 36, 36)
            hits["fullscreen"] = fsR
            val fsHover = hoverId == "fullscreen"
            g2.color = if (fsHover) Color(255, 255, 255, (45 * a).toInt()) else Color(255, 255, 255, (20 * a).toInt())
            g2.fillOval(fsR.x, fsR.y, fsR.width, fsR.height)
            drawFullscreenGlyph(g2, fsR.x + 18, cy, s.fullscreen, a)

            // Settings sits 42 px further left, a 36 px circle plus a 6 px gap.
            rx -= 42
            val setR = Rectangle(rx, cy - 18, 36, 36)
            hits["settings"] = setR
            val setHover = hoverId == "settings"
            g2.color = if (setHover) Color(255, 255, 255, (45 * a).toInt()) else Color(255, 255, 255, (20 * a).toInt())
            g2.fillOval(setR.x, setR.y, setR.width, setR.height)
            drawGearGlyph(g2, setR.x + 18, cy, a)

            // Hız butonu (ayar grubunun hemen solunda).
            val speedLabel = if (s.speed == 1f) "1.0x" else "${s.speed}x"
            g2.font = Font("SansSerif", Font.BOLD, 11)
            val sp = g2.fontMetrics.stringWidth(speedLabel) + 18
            // The speed pill's width depends on its label, so the aspect button's position shifts
            // with the current speed.
            rx -= sp + 8
            val spR = Rectangle(rx, cy - 14, sp, 28)
            hits["speed"] = spR
            val spHover = hoverId == "speed"
            g2.color = if (spHover) Color(255, 255, 255, (45 * a).toInt()) else Color(255, 255, 255, (22 * a).toInt())
            g2.fillRoundRect(spR.x, spR.y, spR.width, spR.height, 8, 8)
            g2.color = if (s.speed != 1f) Color(accentArgb) else Color(255, 255, 255, (230 * a).toInt())
            g2.drawString(speedLabel, spR.x + 9, cy + 4)

            // Aspect ratio mode toggle button (left of the speed group).
            val aspectLabel = when (s.aspectRatio) {
                "16:9" -> "16:9"
                "4:3" -> "4:3"
                "fill" -> labels.aspectFill
                else -> labels.aspectAuto
            }
            // Measured with the bold 11 pt font still set from the speed label, which is also the
            // font the label is drawn with.
            val aw = g2.fontMetrics.stringWidth(aspectLabel) + 18
            rx -= aw + 8
            val asR = Rectangle(rx, cy - 14, aw, 28)
            hits["aspect"] = asR
            val asHover = hoverId == "aspect"
            g2.color = if (asHover) Color(255, 255, 255, (45 * a).toInt()) else Color(255, 255, 255, (22 * a).toInt())
            g2.fillRoundRect(asR.x, asR.y, asR.width, asR.height, 8, 8)
            // The accent colour marks any mode other than "auto", including an unrecognized string
            // that is shown with the auto label.
            g2.color = if (s.aspectRatio != "auto") Color(accentArgb) else Color(255, 255, 255, (230 * a).toInt())
            g2.drawString(aspectLabel, asR.x + 9, cy + 4)
        }

        private fun paintBottomBar(g2: Graphics2D, s: BarState) {
            val a = alpha
            val top = bottomTop()
            // Bottom gradient behind the controls.
            g2.paint = java.awt.GradientPaint(
                0f, top.toFloat(), Color(8, 10, 15, 0),
                0f, height.toFloat(), Color(8, 10, 15, (235 * a).toInt()),
            )
            g2.fillRect(0, top, width, bottomH)

            // Seek row: times go inline with the Play/controls row,
            // so the seek bar itself sits on its own row above.
            val seekR = seekRect()
            // The seek bar is drawn only for non-live streams with a known duration, which is the
            // same condition inSeek uses.
            if (!s.live && s.durationMs > 0) {
                val hovering = seekHovered || seekDragging
                // The track thickens from 4 to 7 px while hovered or dragged and stays vertically
                // centred in the 20 px seek row.
                val trackH = if (hovering) 7 else 4
                val trackY = seekR.y + (seekR.height - trackH) / 2
                // While dragging, the bar shows the drag position instead of the state position,
                // so it follows the pointer before any seek is sent.
                val played = if (seekDragging) seekFraction
                    else (s.positionMs.toFloat() / s.durationMs).coerceIn(0f, 1f)
                val buffered = (s.bufferedMs.toFloat() / s.durationMs).coerceIn(0f, 1f)
                // Rail.
                g2.color = Color(255, 255, 255, (50 * a).toInt())
                g2.fillRoundRect(seekR.x, trackY, seekR.width, trackH, trackH, trackH)
                // Buffered.
                if (buffered > played) {
                    g2.color = Color(255, 255, 255, (100 * a).toInt())
                    g2.fillRoundRect(seekR.x, trackY, (seekR.width * buffered).toInt(), trackH, trackH, trackH)
                }
                // Played (accent).
                val fillW = (seekR.width * played).toInt()
                val accent = Color(accentArgb)
                g2.color = Color(accent.red, accent.green, accent.blue, (255 * a).toInt())
                g2.fillRoundRect(seekR.x, trackY, fillW, trackH, trackH, trackH)
                // Scrubber handle only while hovering or dragging.
                if (hovering) {
                    // The handle is centred on the end of the played fill.
                    val hx = seekR.x + fillW; val hy = trackY + trackH / 2
                    g2.color = Color(accent.red, accent.green, accent.blue, (100 * a).toInt())
                    g2.fillOval(hx - 9, hy - 9, 18, 18)
                    g2.color = Color.WHITE
                    g2.fillOval(hx - 6, hy - 6, 12, 12)
                }
                // Hover time tooltip.
                if (seekHovered) {
                    val hFrac = fractionAt(seekHoverX)
                    // Hovering a quarter of the way along a 3,600,000 ms stream gives 900,000 ms,
                    // shown as "15:00".
                    val posMs = (s.durationMs * hFrac).toLong()
                    val timeStr = fmt(posMs)
                    g2.font = Font("SansSerif", Font.BOLD, 11)
                    val tw = g2.fontMetrics.stringWidth(timeStr) + 16
                    val th = 24
                    // The tooltip is centred on the pointer but clamped so it never extends past
                    // either end of the seek track.
                    val tx = (seekHoverX - tw / 2).coerceIn(seekR.x, seekR.x + seekR.width - tw)
                    val ty = trackY - th - 8
                    g2.color = Color(18, 22, 30, (240 * a).toInt())
                    g2.fillRoundRect(tx, ty, tw, th, 8, 8)
                    g2.color = Color(255, 255, 255, (60 * a).toInt())
                    g2.drawRoundRect(tx, ty, tw, th, 8, 8)
                    g2.color = Color.WHITE
                    g2.drawString(timeStr, tx + 8, ty + 16)
                }
            } else if (s.live) {
                // Live: a thin red line instead of the seek bar.
                val ly = seekR.y + seekR.height / 2 - 1
                g2.color = Color(220, 30, 45, (220 * a).toInt())
                g2.fillRoundRect(seekR.x, ly, seekR.width, 3, 3, 3)
            }

            // Play/controls row: play, -10s, +10s, prev, next, mute, volume, time —
            // then right-aligned: channels, episodes, subtitles, audio, strip,
            // variants, popout, boost, vsr, favorite.
            var lx = 20
            val cy = top + seekH + 34
            // The play button is a 40 px accent circle; its glyph switches between pause bars and
            // a triangle based on the playing flag.
            val playR = Rectangle(lx, cy - 20, 40, 40)
            hits["play"] = playR
            val playHover = hoverId == "play"
            val accent = Color(accentArgb)
            g2.color = if (playHover) accent.brighter() else accent
            g2.fillOval(playR.x, playR.y, playR.width, playR.height)
            g2.color = Color.BLACK
            val px = playR.x + 20
            if (s.playing) {
                // Pause iconu: iki ayrı dikdörtgen.
                g2.fillRoundRect(px - 6, cy - 8, 4, 16, 2, 2)
                g2.fillRoundRect(px + 2, cy - 8, 4, 16, 2, 2)
            } else {
                // Play: sağa dönük üçgen.
                val path = java.awt.geom.Path2D.Float()
                path.moveTo(px - 5f, cy - 9f); path.lineTo(px + 8f, cy.toFloat()); path.lineTo(px - 5f, cy + 9f)
                path.closePath(); g2.fill(path)
            }
            lx += 48

            // ±10 s buttons are left out for live streams, and each button that is left out shifts
            // the following controls 40 px left.
            if (!s.live) {
                // Seek ±10 s buttons, drawn as vector glyphs.
                iconCircle(g2, "seekBack", lx, cy, 34) { cx, cyy -> drawSeekGlyph(g2, cx, cyy, true, a) }
                lx += 40
                iconCircle(g2, "seekFwd", lx, cy, 34) { cx, cyy -> drawSeekGlyph(g2, cx, cyy, false, a) }
                lx += 40
            }
            if (s.hasPrev) {
                iconCircle(g2, "prev", lx, cy, 34) { cx, cyy -> drawSkipGlyph(g2, cx, cyy, false, a) }
                lx += 40
            }
            if (s.hasNext) {
                iconCircle(g2, "next", lx, cy, 34) { cx, cyy -> drawSkipGlyph(g2, cx, cyy, true, a) }
                lx += 40
            }
            // Extra 8 px gap separating the transport buttons from the audio group.
            lx += 8
            // Single mute toggle + a draggable volume slider.
            iconCircle(g2, "mute", lx, cy, 34) { cx, cyy -> drawVolumeGlyph(g2, cx, cyy, s.muted, s.volume, a) }
            lx += 38
            val trackW = 70; val trackH = 5; val trackY = cy - trackH / 2
            val volTrack = Rectangle(lx, trackY, trackW, trackH)
            // The hit rectangle is padded to 78x28 around the 5 px track so it is easy to grab;
            // volumeAt measures against this padded rectangle.
            hits["volTrack"] = Rectangle(lx - 4, cy - 14, trackW + 8, 28)
            g2.color = Color(255, 255, 255, (55 * a).toInt())
            g2.fillRoundRect(volTrack.x, volTrack.y, volTrack.width, volTrack.height, trackH, trackH)
            // Fill width is proportional to volume: 60 fills 42 of the 70 px.
            val fillW = (volTrack.width * s.volume / 100f).toInt()
            g2.color = Color(255, 255, 255, (230 * a).toInt())
            g2.fillRoundRect(volTrack.x, volTrack.y, fillW, volTrack.height, trackH, trackH)
            lx += trackW + 12

            // Time readout.
            g2.font = Font("SansSerif", Font.PLAIN, 12)
            val timeStr = if (s.live) "● ${labels.liveNow}"
                else "${fmt(s.positionMs)} / ${fmt(s.durationMs)}"
            val endStr = if (!s.live && s.showEndTime && s.durationMs > 0) {
                // End time is now plus the remaining duration: 20 minutes into a 50 minute item at
                // 21:00 shows "21:30".
                val endsAt = endTimeFmt.format(java.util.Date(
                    System.currentTimeMillis() + (s.durationMs - s.positionMs)))
                "$timeStr  •  $endsAt"
            } else timeStr
            g2.color = if (s.live) Color(230, 40, 50, (230 * a).toInt())
                else Color(210, 220, 235, (220 * a).toInt())
            g2.drawString(endStr, lx, cy + 4)

            // Right side: fixed slots, right-aligned.
            var rx = width - 20
            // Each right-side slot steps left by its width plus an 8 px gap, and hidden slots are
            // skipped, so the remaining ones close up toward the right edge.
            if (s.live) {
                rx -= 104
                pillBtn(g2, "channels", "📺 ${labels.channels}", rx, cy, 96, a)
            }
            // The episodes pill only appears for non-live content with episodes, while the strip
            // toggle below appears whenever there are episodes.
            if (s.hasEpisodes && !s.live) {
                rx -= 104
                pillBtn(g2, "episodes", "📋 ${labels.episodes}", rx, cy, 96, a)
            }
            rx -= 94
            pillBtn(g2, "subtitles", "💬 ${labels.subtitles}", rx, cy, 86, a)
            rx -= 74
            pillBtn(g2, "audio", "🎧 ${labels.audio}", rx, cy, 66, a)
            if (s.hasEpisodes) {
                rx -= 40
                iconCircle(g2, "strip", rx, cy, 34) { cx, cyy -> drawStripGlyph(g2, cx, cyy, a) }
            }
            if (s.hasVariants) {
                rx -= 108
                pillBtn(g2, "variants", "🏷 ${labels.variants}", rx, cy, 100, a)
            }
            rx -= 40
            iconCircle(g2, "popout", rx, cy, 34) { cx, cyy -> drawPopoutGlyph(g2, cx, cyy, a) }
            rx -= 40
            // The bolt turns accent-coloured whenever boost differs from 100.
            iconCircle(g2, "boost", rx, cy, 34) { cx, cyy -> drawBoltGlyph(g2, cx, cyy, s.boost != 100, a) }
            rx -= 46
            vsrChip(g2, "vsr", s.vsrOn, rx, cy, a)
            rx -= 40
            iconCircle(g2, "favorite", rx, cy, 34) { cx, cyy -> drawHeartGlyph(g2, cx, cyy, s.favorite, a) }
        }

        /**
         * Registers a square hit rectangle centred on cy, paints a hover circle only when hovered,
         * and passes the centre point to the glyph drawer.
         */
        private fun iconCircle(
            g2: Graphics2D, id: String, x: Int, cy: Int, size: Int, draw: (Int, Int) -> Unit,
        ) {
            val r = Rectangle(x, cy - size / 2, size, size)
            hits[id] = r
            val hover = hoverId == id
            val a = alpha
            if (hover) {
                g2.color = Color(255, 255, 255, (45 * a).toInt())
                g2.fillOval(r.x, r.y, r.width, r.height)
            }
            draw(r.x + size / 2, cy)
        }

        /**
         * Draws a fixed-width rounded pill with a centred label; the width parameter shadows the
         * component's width inside this method.
         */
        private fun pillBtn(g2: Graphics2D, id: String, label: String, x: Int, cy: Int, width: Int, a: Float) {
            val r = Rectangle(x, cy - 16, width, 32)
            hits[id] = r
            val hover = hoverId == id
            g2.color = if (hover) Color(255, 255, 255, (40 * a).toInt()) else Color(255, 255, 255, (16 * a).toInt())
            g2.fillRoundRect(r.x, r.y, r.width, r.height, 8, 8)
            // A hovered pill draws its label in the accent colour instead of white.
            g2.color = if (hover) Color(accentArgb) else Color(255, 255, 255, (225 * a).toInt())
            g2.font = Font("SansSerif", Font.BOLD, 12)
            val tw = g2.fontMetrics.stringWidth(label)
            g2.drawString(label, r.x + (r.width - tw) / 2, cy + 4)
        }

        /**
         * Center HUD — a small pill that appears for feedback (seek ±, volume),
         * then fades out. Display only, not hit-testable.
         */
        private fun paintCenterHud(g2: Graphics2D) {
            val now = System.currentTimeMillis()
            if (now >= hudExpiryMs) return
            val remaining = (hudExpiryMs - now).toFloat()
            // HUD opacity is independent of the bar fade: 1 until the last 300 ms, then linear, so
            // 60 ms left gives 0.2.
            val hudAlpha = (remaining / 300f).coerceIn(0f, 1f)

            val pillW = 200
            // The pill grows from 54 to 72 px when a progress value is present, and the title
            // moves up 4 px to make room for the bar.
            val pillH = if (hudProgress != null) 72 else 54
            val hx = (width - pillW) / 2
            val hy = (height - pillH) / 2

            // Pill background
            g2.color = Color(14, 18, 26, (225 * hudAlpha).toInt())
            g2.fillRoundRect(hx, hy, pillW, pillH, 16, 16)
            g2.color = Color(255, 255, 255, (45 * hudAlpha).toInt())
            g2.stroke = java.awt.BasicStroke(1.2f)
            g2.drawRoundRect(hx, hy, pillW, pillH, 16, 16)

            // Title
            g2.font = Font("SansSerif", Font.BOLD, 15)
            g2.color = Color(255, 255, 255, (250 * hudAlpha).toInt())
            val title = hudTitle ?: ""
            val fm = g2.fontMetrics
            val titleW = fm.stringWidth(title)
            val titleY = if (hudProgress != null) hy + 28 else hy + 32
            g2.drawString(title, hx + (pillW - titleW) / 2, titleY)

            // Optional progress bar
            if (hudProgress != null) {
                val barW = 140
                val barH = 5
                val barX = hx + (pillW - barW) / 2
                val barY = hy + 44
                g2.color = Color(255, 255, 255, (50 * hudAlpha).toInt())
                g2.fillRoundRect(barX, barY, barW, barH, barH, barH)
                // The progress value is clamped before use, so values outside 0..1 draw an empty
                // or a full bar.
                val fillW = (barW * hudProgress!!.coerceIn(0f, 1f)).toInt()
                val accent = Color(accentArgb)
                g2.color = Color(accent.red, accent.green, accent.blue, (255 * hudAlpha).toInt())
                g2.fillRoundRect(barX, barY, fillW, barH, barH, barH)
            }
        }

        // --- Vector glyphs for the buttons ---

        private fun drawVolumeGlyph(g2: Graphics2D, cx: Int, cy: Int, muted: Boolean, volume: Int, a: Float) {
            g2.color = Color(255, 255, 255, (230 * a).toInt())
            val body = java.awt.geom.Path2D.Float()
            // speaker body (a small trapezoid built flush to the left edge)
            body.moveTo(cx - 7f, cy - 3f)
            body.lineTo(cx - 3f, cy - 3f)
            body.lineTo(cx + 3f, cy - 8f)
            body.lineTo(cx + 3f, cy + 8f)
            body.lineTo(cx - 3f, cy + 3f)
            body.lineTo(cx - 7f, cy + 3f)
            body.closePath()
            g2.fill(body)
            // The cross appears either when muted or when volume is 0.
            if (muted || volume == 0) {
                // cross over the speaker
                g2.stroke = java.awt.BasicStroke(2.2f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND)
                g2.drawLine(cx + 6, cy - 5, cx + 12, cy + 5)
                g2.drawLine(cx + 6, cy + 5, cx + 12, cy - 5)
            } else {
                g2.stroke = java.awt.BasicStroke(1.8f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND)
                g2.drawArc(cx + 4, cy - 5, 6, 10, -50, 100)
                // A second, wider arc is added only above volume 50, giving a simple two-level
                // loudness indicator.
                if (volume > 50) g2.drawArc(cx + 5, cy - 8, 11, 16, -50, 100)
            }
        }

        /**
         * Draws a 300° arc that leaves a 60° opening, adds an arrowhead on the side given by
         * backward, and writes "10" in the centre. The previous stroke is saved and restored
         * around the arc.
         */
        private fun drawSeekGlyph(g2: Graphics2D, x: Int, y: Int, backward: Boolean, a: Float) {
            val oldStroke = g2.stroke
            g2.color = Color(255, 255, 255, (230 * a).toInt())
            g2.stroke = java.awt.BasicStroke(1.8f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND)
            val r = 10f
            val arc = java.awt.geom.Arc2D.Float(x - r, y - r, r * 2, r * 2,
                if (backward) 125f else 55f, 300f, java.awt.geom.Arc2D.OPEN)
            g2.draw(arc)
            // arrowhead at the arc start
            val tip = java.awt.geom.Path2D.Float()
            if (backward) {
                tip.moveTo(x - r + 0.5f, y - 9f); tip.lineTo(x - 4f, y - 10.5f); tip.lineTo(x - 7.5f, y - 5f)
            } else {
                tip.moveTo(x + r - 0.5f, y - 9f); tip.lineTo(x + 4f, y - 10.5f); tip.lineTo(x + 7.5f, y - 5f)
            }
            tip.closePath()
            g2.fill(tip)
            g2.stroke = oldStroke
            g2.font = Font("SansSerif", Font.BOLD, 9)
            val fm = g2.fontMetrics
            val label = "10"
            g2.drawString(label, x - fm.stringWidth(label) / 2, y + 3)
        }

        /**
         * dir mirrors the same shape horizontally: a triangle pointing toward a vertical bar,
         * right for next and left for previous.
         */
        private fun drawSkipGlyph(g2: Graphics2D, cx: Int, cy: Int, next: Boolean, a: Float) {
            g2.color = Color(255, 255, 255, (230 * a).toInt())
            val dir = if (next) 1 else -1
            val tri = java.awt.geom.Path2D.Float()
            tri.moveTo(cx - 6f * dir, cy - 7f); tri.lineTo(cx - 6f * dir, cy + 7f)
            tri.lineTo(cx + 5f * dir, cy.toFloat()); tri.closePath()
            g2.fill(tri)
            g2.stroke = java.awt.BasicStroke(2f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND)
            g2.drawLine(cx + 8 * dir, cy - 7, cx + 8 * dir, cy + 7)
        }


        /**
         * Two cubic curves meeting at the bottom point form a heart about 10 px in scale; it is
         * filled red for favourites and outlined otherwise.
         */
        private fun drawHeartGlyph(g2: Graphics2D, cx: Int, cy: Int, filled: Boolean, a: Float) {
            val p = java.awt.geom.Path2D.Float()
            val s = 10f
            p.moveTo(cx.toFloat(), cy + s * 0.82f)
            p.curveTo(cx - s * 1.5f, cy - s * 0.1f, cx - s * 0.9f, cy - s * 1.05f, cx.toFloat(), cy - s * 0.42f)
            p.curveTo(cx + s * 0.9f, cy - s * 1.05f, cx + s * 1.5f, cy - s * 0.1f, cx.toFloat(), cy + s * 0.82f)
            p.closePath()
            if (filled) {
                g2.color = Color(230, 40, 50, (255 * a).toInt())
                g2.fill(p)
            } else {
                g2.stroke = java.awt.BasicStroke(1.8f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND)
                g2.color = Color(255, 255, 255, (220 * a).toInt())
                g2.draw(p)
            }
        }

        /**
         * Eight teeth 45° apart, drawn as thick round-capped strokes from radius 5.4 to 9.8,
         * around a ring with a filled centre dot.
         */
        private fun drawGearGlyph(g2: Graphics2D, cx: Int, cy: Int, a: Float) {
            g2.color = Color(255, 255, 255, (230 * a).toInt())
            g2.stroke = java.awt.BasicStroke(3.4f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND)
            // 8 teeth
            for (i in 0 until 8) {
                val ang = i * Math.PI / 4
                val x1 = cx + Math.cos(ang) * 5.4; val y1 = cy + Math.sin(ang) * 5.4
                val x2 = cx + Math.cos(ang) * 9.8; val y2 = cy + Math.sin(ang) * 9.8
                g2.drawLine(x1.toInt(), y1.toInt(), x2.toInt(), y2.toInt())
            }
            g2.stroke = java.awt.BasicStroke(1.7f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND)
            g2.drawOval(cx - 5, cy - 5, 10, 10)
            g2.fillOval(cx - 2, cy - 2, 4, 4)
        }

        private fun drawFullscreenGlyph(g2: Graphics2D, cx: Int, cy: Int, isFs: Boolean, a: Float) {
            g2.stroke = java.awt.BasicStroke(2f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND)
            g2.color = Color(255, 255, 255, (230 * a).toInt())
            // Half-size of the bracket square; each corner bracket is two 4 px strokes.
            val s = 6
            // four corner brackets; both states currently draw the same shape
            if (isFs) {
                g2.drawLine(cx - s, cy - s + 4, cx - s, cy - s); g2.drawLine(cx - s, cy - s, cx - s + 4, cy - s)
                g2.drawLine(cx + s, cy - s + 4, cx + s, cy - s); g2.drawLine(cx + s, cy - s, cx + s - 4, cy - s)
                g2.drawLine(cx - s, cy + s - 4, cx - s, cy + s); g2.drawLine(cx - s, cy + s, cx - s + 4, cy + s)
                g2.drawLine(cx + s, cy + s - 4, cx + s, cy + s); g2.drawLine(cx + s, cy + s, cx + s - 4, cy + s)
            } else {
                g2.drawLine(cx - s, cy - s + 4, cx - s, cy - s); g2.drawLine(cx - s, cy - s, cx - s + 4, cy - s)
                g2.drawLine(cx + s, cy - s + 4, cx + s, cy - s); g2.drawLine(cx + s, cy - s, cx + s - 4, cy - s)
                g2.drawLine(cx - s, cy + s - 4, cx - s, cy + s); g2.drawLine(cx - s, cy + s, cx - s + 4, cy + s)
                g2.drawLine(cx + s, cy + s - 4, cx + s, cy + s); g2.drawLine(cx + s, cy + s, cx + s - 4, cy + s)
            }
        }

        /**
         * Three rows 8 px apart, each a dot followed by a line.
         */
        private fun drawStripGlyph(g2: Graphics2D, cx: Int, cy: Int, a: Float) {
            g2.color = Color(255, 255, 255, (230 * a).toInt())
            g2.stroke = java.awt.BasicStroke(1.8f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND)
            for (i in 0 until 3) {
                val y = cy - 8 + i * 8
                g2.fillOval(cx - 9, y - 1, 3, 3)
                g2.drawLine(cx - 4, y, cx + 9, y)
            }
        }

        private fun drawPopoutGlyph(g2: Graphics2D, cx: Int, cy: Int, a: Float) {
            g2.color = Color(255, 255, 255, (230 * a).toInt())
            g2.stroke = java.awt.BasicStroke(1.8f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND)
            // A small box at the lower left with a diagonal line and corner strokes forming an
            // arrow toward the upper right.
            g2.drawRoundRect(cx - 9, cy - 1, 11, 9, 2, 2)
            g2.drawLine(cx + 1, cy - 6, cx + 9, cy - 13)
            g2.drawLine(cx + 4, cy - 13, cx + 9, cy - 13)
            g2.drawLine(cx + 9, cy - 13, cx + 9, cy - 8)
        }

        private fun drawBoltGlyph(g2: Graphics2D, cx: Int, cy: Int, active: Boolean, a: Float) {
            val b = java.awt.geom.Path2D.Float()
            b.moveTo(cx + 2f, cy - 10f); b.lineTo(cx - 6f, cy + 1f); b.lineTo(cx - 1f, cy + 1f)
            b.lineTo(cx - 3f, cy + 10f); b.lineTo(cx + 7f, cy - 2f); b.lineTo(cx + 1f, cy - 2f)
            b.closePath()
            // Uses accentA so the active bolt also follows the overlay fade.
            if (active) g2.color = accentA(1f)
            else g2.color = Color(255, 255, 255, (230 * a).toInt())
            g2.fill(b)
        }

        private fun vsrChip(g2: Graphics2D, id: String, on: Boolean, x: Int, cy: Int, a: Float) {
            // Fixed 40x32 chip; its background is lighter when it is on or hovered.
            val r = Rectangle(x, cy - 16, 40, 32)
            hits[id] = r
            val hover = hoverId == id
            g2.color = if (on || hover) Color(255, 255, 255, (40 * a).toInt()) else Color(255, 255, 255, (16 * a).toInt())
            g2.fillRoundRect(r.x, r.y, r.width, r.height, 8, 8)
            g2.color = if (on) accentA(1f) else Color(255, 255, 255, (225 * a).toInt())
            g2.font = Font("SansSerif", Font.BOLD, 10)
            val tw = g2.fontMetrics.stringWidth("RTX")
            g2.drawString("RTX", r.x + (r.width - tw) / 2, cy + 4)
        }

        private fun fmt(ms: Long): String {
            // Negative input is clamped to zero; 3,725,000 ms gives 3725 s and is formatted as
            // "1:02:05", and 65,000 ms as "01:05".
            val total = ms.coerceAtLeast(0) / 1000
            val h = total / 3600
            val m = total % 3600 / 60
            val s = total % 60
            // Hours appear only from one hour upward; shorter times use zero-padded minutes and
            // seconds.
            return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
        }
        private fun ellipsize(s: String, fm: FontMetrics, max: Int): String {
            if (fm.stringWidth(s) <= max) return s
            var t = s
            // Drops one character at a time and measures again until text plus the ellipsis fits.
            // If nothing fits, only "…" is returned, which may itself be wider than max.
            while (t.isNotEmpty() && fm.stringWidth("$t…") > max) t = t.dropLast(1)
            return "$t…"
        }
    }

    override fun dispose() {
        // Both timers are stopped before the window is disposed so they stop scheduling repaints
        // on this window.
        fadeTimer.stop()
        spinnerTimer.stop()
        super.dispose()
    }
}
