/*
 * Shows player settings as a borderless, modeless Swing dialog that sits against the left or right
 * edge of the owner window and hosts a Compose panel. Every value and callback comes from the
 * constructor and is handed unchanged to PlayerDrawerContent, except that choosing an episode,
 * variant or live channel also closes the dialog. show builds a new dialog each time, syncToOwner
 * moves the open dialog when the owner moves, and close disposes it. The dialog also closes on
 * Escape and when the owner window regains focus.
 */
package com.obdadex.iptvstream.desktop.player

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.graphics.Color

import com.obdadex.iptvstream.desktop.DesktopEpisodePlayback
import com.obdadex.iptvstream.desktop.DesktopLiveChannelRef
import com.obdadex.iptvstream.desktop.util.AppStrings

import java.awt.Dialog
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/**
 * 播放器设置面板 — Compose 面板 + JDialog 包装。
 */
class DesktopPlayerDrawer(
    private val owner: Window?,
    private val accent: Color = Color(0xFFE30A17),
    private val strings: AppStrings,
    private val isLive: Boolean = false,
    // 音轨
    private val audioTracks: List<Pair<Int, String>> = emptyList(),
    private val selectedAudioId: Int = -1,
    private val onSelectAudio: (Int) -> Unit = {},
    private val audioDelayMs: Long = 0L,
    private val onAudioDelayChange: (Long) -> Unit = {},
    // 字幕轨
    private val subtitleTracks: List<Pair<Int, String>> = emptyList(),
    private val selectedSubtitleId: Int = -1,
    private val onSelectSubtitle: (Int) -> Unit = {},
    private val subtitleDelayMs: Long = 0L,
    private val onSubtitleDelayChange: (Long) -> Unit = {},
    private val subColor: String = "#ffff00",
    private val subSize: Int = 20,
    private val subStyle: String = "bold",
    private val subEdge: String = "shadow",
    private val onSubAppearanceChange: (String, Int, String, String) -> Unit = { _, _, _, _ -> },
    private val onSearchOnlineSubs: (() -> Unit)? = null,
    // 画面比例
    private val currentAspectRatio: String = "auto",
    private val onSelectAspectRatio: (String) -> Unit = {},
    // 播放速度
    private val currentSpeed: Float = 1f,
    private val onSelectSpeed: (Float) -> Unit = {},
    // 音量增强
    private val currentBoost: Int = 100,
    private val onSelectBoost: (Int) -> Unit = {},
    // VSR
    private val vsrEnabled: Boolean = false,
    private val onToggleVsr: () -> Unit = {},
    // 选集
    private val episodes: List<DesktopEpisodePlayback> = emptyList(),
    private val currentEpisodeIndex: Int = 0,
    private val onSelectEpisode: (Int) -> Unit = {},
    private val onDownloadEpisode: (DesktopEpisodePlayback) -> Unit = {},
    // 变体
    private val variants: List<String> = emptyList(),
    private val currentVariantIndex: Int = 0,
    private val onSelectVariant: (Int) -> Unit = {},
    // 频道
    private val liveChannels: List<DesktopLiveChannelRef> = emptyList(),
    private val currentLiveChannelUrl: String = "",
    private val onSelectLiveChannel: (DesktopLiveChannelRef) -> Unit = {},
    // 收藏
    private val favoriteChannelUrls: Set<String> = emptySet(),
    private val onToggleFavorite: (DesktopLiveChannelRef) -> Unit = {},
    private val trackSnapshotProvider: (() -> DesktopDrawerTrackSnapshot)? = null,
    // The answer of an online-subtitle search (such as its premium refusal), shown under its button.
    private val onlineSubsNote: androidx.compose.runtime.State<String?>? = null,
) {
    // The one dialog this drawer controls. show replaces it and close sets it to null. Disposing
    // through Escape or a focus change leaves the reference set, but isShowing then reports false.
    private var dialog: JDialog? = null
    // Saved by show so that syncToOwner uses the same side and width as the last open.
    private var isLeft = false

    /** 更新面板位置以匹配 owner 窗口 — 仅在面板可见时执行 */
    fun syncToOwner() {
        // Does nothing if the drawer was never shown, is hidden or closed, or has no owner, so it
        // can be called on every owner move or resize.
        val d = dialog ?: return
        if (!d.isShowing) return
        val ownerBounds = owner?.bounds ?: return
        val drawerW = if (isLeft) 380 else 420
        // The drawer leaves an 18px margin above and below, but is never shorter than 400px. An
        // owner 300px tall gives 264, which is raised to 400, so the drawer then extends past the
        // owner's bottom edge.
        val drawerH = (ownerBounds.height - 36).coerceAtLeast(400)
        val drawerX = if (isLeft) ownerBounds.x + 18
        else ownerBounds.x + ownerBounds.width - drawerW - 18
        val drawerY = ownerBounds.y + 18
        d.setBounds(drawerX, drawerY, drawerW, drawerH)
    }

    // Disposes any earlier dialog first, so repeated calls never leave two drawers open. Disposing
    // also triggers the old dialog's windowClosed handler, which removes its focus listener.
    fun show(initialTab: DesktopPlayerDrawerTab, isLeftDrawer: Boolean = false) {
        dialog?.dispose()
        isLeft = isLeftDrawer

        // MODELESS keeps the owner window usable while the drawer is open. The focus listener
        // below depends on this, because the owner has to be able to regain focus.
        val d = JDialog(owner, strings.playerSettings, Dialog.ModalityType.MODELESS)
        d.isUndecorated = true
        d.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        // WHEN_IN_FOCUSED_WINDOW lets Escape close the drawer whichever component inside it has
        // focus.
        d.rootPane.registerKeyboardAction(
            { d.dispose() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW,
        )
        dialog = d

        // 定位：左侧面板偏移 18px，右侧面板右对齐并偏移 18px
        val ownerBounds = owner?.bounds ?: Rectangle(100, 100, 1280, 720)
        val drawerW = if (isLeftDrawer) 380 else 420
        val drawerH = (ownerBounds.height - 36).coerceAtLeast(400)
        val drawerX = if (isLeftDrawer) {
            ownerBounds.x + 18
        } else {
            ownerBounds.x + ownerBounds.width - drawerW - 18
        }
        val drawerY = ownerBounds.y + 18
        d.setBounds(drawerX, drawerY, drawerW, drawerH)

        // The content reads the constructor's immutable values, so the panel shows the state from
        // when this drawer was built. Only trackSnapshotProvider is a function the content can
        // call again later.
        val panel = ComposePanel().apply {
            setContent {
                MaterialTheme(
                    colorScheme = darkColorScheme(
                        primary = accent,
                        surface = Color(0xF210141A),
                        onSurface = Color.White,
                        surfaceVariant = Color(0xFF181C26),
                        onSurfaceVariant = Color(0xFFB0B7C3),
                        outline = Color(0x33FFFFFF),
                    ),
                ) {
                    PlayerDrawerContent(
                        initialTab = initialTab,
                        isLeftDrawer = isLeftDrawer,
                        accent = accent,
                        strings = strings,
                        isLive = isLive,
                        audioTracks = audioTracks,
                        selectedAudioId = selectedAudioId,
                        onSelectAudio = onSelectAudio,
                        audioDelayMs = audioDelayMs,
                        onAudioDelayChange = onAudioDelayChange,
                        subtitleTracks = subtitleTracks,
                        selectedSubtitleId = selectedSubtitleId,
                        onSelectSubtitle = onSelectSubtitle,
                        subtitleDelayMs = subtitleDelayMs,
                        onSubtitleDelayChange = onSubtitleDelayChange,
                        subColor = subColor,
                        subSize = subSize,
                        subStyle = subStyle,
                        subEdge = subEdge,
                        onSubAppearanceChange = onSubAppearanceChange,
                        onSearchOnlineSubs = onSearchOnlineSubs,
                        currentAspectRatio = currentAspectRatio,
                        onSelectAspectRatio = onSelectAspectRatio,
                        currentSpeed = currentSpeed,
                        onSelectSpeed = onSelectSpeed,
                        currentBoost = currentBoost,
                        onSelectBoost = onSelectBoost,
                        vsrEnabled = vsrEnabled,
                        onToggleVsr = onToggleVsr,
                        episodes = episodes,
                        currentEpisodeIndex = currentEpisodeIndex,
                        onSelectEpisode = { idx -> onSelectEpisode(idx); d.dispose() },
                        onDownloadEpisode = onDownloadEpisode,
                        variants = variants,
                        currentVariantIndex = currentVariantIndex,
                        onSelectVariant = { idx -> onSelectVariant(idx); d.dispose() },
                        liveChannels = liveChannels,
                        currentLiveChannelUrl = currentLiveChannelUrl,
                        onSelectLiveChannel = { ch -> onSelectLiveChannel(ch); d.dispose() },
                        favoriteChannelUrls = favoriteChannelUrls,
                        onToggleFavorite = onToggleFavorite,
                        trackSnapshotProvider = trackSnapshotProvider,
                        onDismiss = { d.dispose() },
                        onlineSubsNote = onlineSubsNote,
                    )
                }
            }
        }
        d.contentPane.add(panel)
        // The panel is added before the dialog becomes visible, so the dialog first appears with
        // its content in place.
        d.isVisible = true

        // 面板获得焦点以接收键盘事件；owner 窗口重新获得焦点时自动关闭
        SwingUtilities.invokeLater {
            if (d.isShowing) d.requestFocusInWindow()
        }

        // When the owner window gains focus, for example after a click on the player, the drawer
        // closes, so it acts like a popup.
        val focusListener = object : WindowFocusListener {
            override fun windowGainedFocus(e: WindowEvent) {
                if (d.isShowing) d.dispose()
            }
            override fun windowLostFocus(e: WindowEvent) {}
        }
        owner?.addWindowFocusListener(focusListener)
        // dispose fires windowClosed, so every way of closing removes this listener from the
        // owner. Without this, each call to show would leave another listener attached to the
        // owner.
        d.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) {
                owner?.removeWindowFocusListener(focusListener)
            }
        })
    }

    // Returns false before the first show, after close, and after the dialog disposes itself.
    fun isShowing(): Boolean = dialog?.isShowing == true

    // After close, syncToOwner and isShowing see no dialog. A later show creates a fresh one.
    fun close() {
        dialog?.dispose()
        dialog = null
    }
}
