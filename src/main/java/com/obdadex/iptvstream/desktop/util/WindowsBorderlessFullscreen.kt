/*
 * Windows-only window chrome helpers that call user32 and dwmapi through JNA on the native handle
 * of an AWT window. They rewrite the GWL_STYLE bits and then always call SetWindowPos with
 * SWP_FRAMECHANGED so the new frame takes effect, and they set DWM attributes for a dark frame.
 * Three WeakHashMaps keyed by window hold state between paired calls: setEnabled(true) before
 * setEnabled(false), and enterFullscreen before exitFullscreen. Entries disappear once a window is
 * garbage-collected. Native failures are caught and logged, so callers never see an exception.
 */
package com.obdadex.iptvstream.desktop.util

import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import java.awt.MouseInfo
import java.awt.Rectangle
import java.awt.Window
import java.util.WeakHashMap

public object WindowsBorderlessFullscreen {
    private const val GWL_STYLE = -16
    private const val WS_OVERLAPPEDWINDOW = 0x00CF0000L
    private const val WS_POPUP = 0x80000000L
    private const val WS_CAPTION = 0x00C00000L
    private const val WS_THICKFRAME = 0x00040000L
    private const val WS_MINIMIZEBOX = 0x00020000L
    private const val WS_MAXIMIZEBOX = 0x00010000L
    private const val WS_SYSMENU = 0x00080000L
    private const val SWP_FRAMECHANGED = 0x0020
    private const val SWP_NOMOVE = 0x0002
    private const val SWP_NOSIZE = 0x0001
    private const val SWP_NOZORDER = 0x0004
    private const val SWP_NOOWNERZORDER = 0x0200

    private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20
    private const val DWMWA_BORDER_COLOR = 34
    private const val DWMWA_CAPTION_COLOR = 35

    private const val DWMWA_COLOR_NONE = -2

    /**
     * Each DWM attribute is passed as a one-element IntArray, which JNA hands over as a pointer,
     * with size 4, the byte size of one Int. The three calls are independent and their return
     * codes are ignored, so one rejected attribute does not stop the others.
     */
    public fun setDarkFrame(window: Window) {
        if (!System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) return
        // A window that is not displayable has no native peer, so there is no handle to pass.
        if (!window.isDisplayable) return
        try {
            val dwm: NativeLibrary = NativeLibrary.getInstance("dwmapi")
            val hwnd: Pointer = Native.getWindowPointer(window)
            val dwmSet = dwm.getFunction("DwmSetWindowAttribute")

            val darkMode = intArrayOf(1)
            dwmSet.invokeInt(arrayOf<Any?>(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE, darkMode, 4))

            val noBorder = intArrayOf(DWMWA_COLOR_NONE)
            dwmSet.invokeInt(arrayOf<Any?>(hwnd, DWMWA_BORDER_COLOR, noBorder, 4))
            val darkCaption = intArrayOf(0)
            dwmSet.invokeInt(arrayOf<Any?>(hwnd, DWMWA_CAPTION_COLOR, darkCaption, 4))
        } catch (t: Throwable) {
            AppLogger.e("Fullscreen", "Koyu pencere çerçevesi ayarlanamadı", t)
        }
    }

    /**
     * The enabled flag is not read: every call clears the caption and sets the resize and
     * system-menu bits.
     */
    public fun setBorderlessResizable(window: Window, enabled: Boolean) {
        if (!System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) return
        if (!window.isDisplayable) return
        try {
            val user32: NativeLibrary = NativeLibrary.getInstance("user32")
            val hwnd: Pointer = Native.getWindowPointer(window)
            val getWindowLongPtr = user32.getFunction("GetWindowLongPtrW")
            val setWindowLongPtr = user32.getFunction("SetWindowLongPtrW")

            val current = getWindowLongPtr.invokeLong(arrayOf<Any?>(hwnd, GWL_STYLE))
            // Drop the caption but keep the resize frame and system menu buttons
            val keep = WS_SYSMENU or WS_THICKFRAME or WS_MINIMIZEBOX or WS_MAXIMIZEBOX
            // Example: current 0x00CF0000 (WS_OVERLAPPEDWINDOW) with the caption cleared gives
            // 0x000F0000, and OR-ing keep leaves it at 0x000F0000.
            val newStyle = (current and WS_CAPTION.inv()) or keep
            setWindowLongPtr.invokeLong(arrayOf<Any?>(hwnd, GWL_STYLE, newStyle))

            val swpFlags = SWP_FRAMECHANGED or SWP_NOMOVE or SWP_NOSIZE or
                SWP_NOZORDER or SWP_NOOWNERZORDER
            user32.getFunction("SetWindowPos").invokeInt(
                arrayOf<Any?>(hwnd, Pointer.NULL, 0, 0, 0, 0, swpFlags)
            )

            // The dark frame is set again after the style change.
            setDarkFrame(window)

            window.revalidate()
            window.repaint()
        } catch (t: Throwable) {
            AppLogger.e("Fullscreen", "Çerçevesiz pencere stili başarısız", t)
        }
    }

    /**
     * Full style saved by setEnabled(true) and written back by setEnabled(false). A present key
     * also marks the window as already borderless.
     */
    private val originalStyles: WeakHashMap<Window, Long> = WeakHashMap()

    /**
     * Bounds captured by enterFullscreen and handed back once by exitFullscreen.
     */
    private val savedFullscreenBounds: WeakHashMap<Window, Rectangle> = WeakHashMap()

    /**
     * Style saved before setResizableFrame removed the thick frame.
     */
    private val savedResizableStyle: WeakHashMap<Window, Long> = WeakHashMap()

    /**
     * Turning the frame off saves the current style and clears WS_THICKFRAME. Turning it on
     * restores the saved style exactly, or only adds WS_THICKFRAME back if nothing was saved.
     */
    private fun setResizableFrame(window: Window, resizable: Boolean) {
        try {
            val user32: NativeLibrary = NativeLibrary.getInstance("user32")
            val hwnd: Pointer = Native.getWindowPointer(window)
            val getWindowLongPtr = user32.getFunction("GetWindowLongPtrW")
            val setWindowLongPtr = user32.getFunction("SetWindowLongPtrW")

            val current = getWindowLongPtr.invokeLong(arrayOf<Any?>(hwnd, GWL_STYLE))
            // Restore the style saved before disabling, or just add the thick frame back
            val newStyle: Long = if (resizable) {
                (savedResizableStyle.remove(window) ?: (current or WS_THICKFRAME))
            } else {
                // Only the first disable saves a style, so a second disable does not overwrite the
                // saved style with one that already lacks the frame. Example: 0x00CF0000 is saved
                // and 0x00CB0000 is written. A second disable computes 0x00CB0000 again, which
                // matches the current style, so it returns at the equality check.
                if (!savedResizableStyle.containsKey(window)) savedResizableStyle[window] = current
                current and WS_THICKFRAME.inv()
            }
            // Skipping an unchanged style avoids a needless frame recalculation.
            if (newStyle == current) return
            setWindowLongPtr.invokeLong(arrayOf<Any?>(hwnd, GWL_STYLE, newStyle))
            val swpFlags = SWP_FRAMECHANGED or SWP_NOMOVE or SWP_NOSIZE or
                SWP_NOZORDER or SWP_NOOWNERZORDER
            user32.getFunction("SetWindowPos").invokeInt(
                arrayOf<Any?>(hwnd, Pointer.NULL, 0, 0, 0, 0, swpFlags)
            )
        } catch (t: Throwable) {
            AppLogger.e("Fullscreen", "Boyutlandırma çerçevesi değiştirilemedi", t)
        }
    }

    /**
     * Only the resize frame is removed and the window raised. The caller gets the prior bounds and
     * does any resizing to the screen itself. A second call before exit overwrites the saved
     * bounds.
     */
    public fun enterFullscreen(window: Window): Rectangle? {
        if (!window.isDisplayable) return null
        val previous = window.bounds
        savedFullscreenBounds[window] = previous
        setResizableFrame(window, resizable = false)
        window.toFront()
        return previous
    }

    public fun exitFullscreen(window: Window): Rectangle? {
        if (!window.isDisplayable) return null
        // Cleared before the frame is restored.
        window.isAlwaysOnTop = false
        setResizableFrame(window, resizable = true)
        // Returns null if enterFullscreen was never called for this window.
        val saved = savedFullscreenBounds.remove(window)
        setDarkFrame(window)
        return saved
    }

    /**
     * Example: frame 4 plus padded 4 gives 8, and any sum above 32 is clamped to 32. Off Windows
     * the result is 0, and if the native call throws, the fixed fallback is returned.
     */
    public fun resizeBorderPx(): Int {
        if (!System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) return 0
        return try {
            val user32: NativeLibrary = NativeLibrary.getInstance("user32")
            val getMetric = user32.getFunction("GetSystemMetrics")
            val frame = getMetric.invokeInt(arrayOf<Any?>(32)) // SM_CXSIZEFRAME
            val padded = getMetric.invokeInt(arrayOf<Any?>(92)) // SM_CXPADDEDBORDER
            (frame + padded).coerceIn(0, 32)
        } catch (t: Throwable) {
            11
        }
    }

    private const val GWL_EXSTYLE = -20
    private const val WS_EX_NOACTIVATE = 0x08000000L

    /**
     * The extended-style bit is only ever added, never cleared.
     */
    public fun makeNoActivate(window: Window) {
        if (!System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) return
        if (!window.isDisplayable) return
        try {
            val user32: NativeLibrary = NativeLibrary.getInstance("user32")
            val hwnd: Pointer = Native.getWindowPointer(window)
            val getWindowLongPtr = user32.getFunction("GetWindowLongPtrW")
            val setWindowLongPtr = user32.getFunction("SetWindowLongPtrW")
            val ex = getWindowLongPtr.invokeLong(arrayOf<Any?>(hwnd, GWL_EXSTYLE))
            setWindowLongPtr.invokeLong(arrayOf<Any?>(hwnd, GWL_EXSTYLE, ex or WS_EX_NOACTIVATE))
        } catch (t: Throwable) {
            AppLogger.e("Fullscreen", "NOACTIVATE stili ayarlanamadı", t)
        }
    }

    /**
     * ReleaseCapture followed by WM_NCLBUTTONDOWN with HTCAPTION makes Windows run its own move
     * loop as if the caption were pressed. SendMessageW blocks until the message is handled, and
     * the lParam of 0 carries no cursor position. Errors are silently dropped here.
     */
    public fun startNativeDrag(window: Window) {
        try {
            val user32: NativeLibrary = NativeLibrary.getInstance("user32")
            val hwnd: Pointer = Native.getWindowPointer(window)
            user32.getFunction("ReleaseCapture").invokeInt(arrayOf<Any?>())
            user32.getFunction("SendMessageW").invokeLong(
                arrayOf<Any?>(hwnd, WM_NCLBUTTONDOWN, HTCAPTION, 0L)
            )
        } catch (_: Throwable) {
        }
    }

    private const val WM_NCLBUTTONDOWN = 0x00A1L
    private const val HTCAPTION = 2L

    /**
     * Same caption trick as startNativeDrag, but PostMessageW queues the message and returns at
     * once, and the real cursor position is sent.
     */
    public fun forwardCaptionPress(window: Window) {
        if (!System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) return
        if (!window.isDisplayable) return
        try {
            val user32: NativeLibrary = NativeLibrary.getInstance("user32")
            val hwnd: Pointer = Native.getWindowPointer(window)
            val loc = MouseInfo.getPointerInfo().location
            // Pack the screen coordinates as MAKELPARAM(x, y)
            val lParam = ((loc.x and 0xFFFF) or ((loc.y and 0xFFFF) shl 16)).toLong()
            user32.getFunction("ReleaseCapture").invokeInt(arrayOf<Any?>())
            user32.getFunction("PostMessageW").invokeInt(
                arrayOf<Any?>(hwnd, WM_NCLBUTTONDOWN, HTCAPTION, lParam)
            )
        } catch (t: Throwable) {
            AppLogger.e("WindowDrag", "Caption basışı iletilemedi", t)
        }
    }

    /**
     * enabled=true strips every frame bit and adds WS_POPUP. enabled=false writes back the exact
     * style saved earlier. Each side returns early when there is nothing to do: a repeat enable,
     * or a disable with no saved style. In those cases SetWindowPos is skipped as well.
     */
    public fun setEnabled(window: Window, enabled: Boolean) {
        if (!System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) return
        if (!window.isDisplayable) return
        try {
            val user32: NativeLibrary = NativeLibrary.getInstance("user32")
            val hwnd: Pointer = Native.getWindowPointer(window)
            val getWindowLongPtr = user32.getFunction("GetWindowLongPtrW")
            val setWindowLongPtr = user32.getFunction("SetWindowLongPtrW")

            val current = getWindowLongPtr.invokeLong(arrayOf<Any?>(hwnd, GWL_STYLE))
            if (enabled) {
                if (originalStyles.containsKey(window)) return
                originalStyles[window] = current
                // Example: 0x16CF0000 keeps only the bits outside the frame mask, 0x16000000, and
                // WS_POPUP makes it 0x96000000.
                val stripped = current and
                    (WS_OVERLAPPEDWINDOW or WS_CAPTION or WS_THICKFRAME or
                        WS_MINIMIZEBOX or WS_MAXIMIZEBOX or WS_SYSMENU).inv()
                val borderless = stripped or WS_POPUP
                setWindowLongPtr.invokeLong(arrayOf<Any?>(hwnd, GWL_STYLE, borderless))
            } else {
                val original = originalStyles.remove(window) ?: return
                setWindowLongPtr.invokeLong(arrayOf<Any?>(hwnd, GWL_STYLE, original))
            }

            // SWP_NOMOVE, SWP_NOSIZE and SWP_NOZORDER make SetWindowPos ignore the zero position,
            // size and insert-after arguments, so only the frame is recalculated.
            val swpFlags = SWP_FRAMECHANGED or SWP_NOMOVE or SWP_NOSIZE or
                SWP_NOZORDER or SWP_NOOWNERZORDER
            user32.getFunction("SetWindowPos").invokeInt(
                arrayOf<Any?>(hwnd, Pointer.NULL, 0, 0, 0, 0, swpFlags)
            )

            // The dark frame is set again only when the saved style is restored.
            if (!enabled) setDarkFrame(window)

            window.revalidate()
            window.repaint()
        } catch (t: Throwable) {
            AppLogger.e("Fullscreen", "Penceresiz tam ekran geçişi başarısız", t)
        }
    }
}
