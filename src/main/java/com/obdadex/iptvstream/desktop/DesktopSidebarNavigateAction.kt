/*
 * Wraps a sidebar click as a no-argument function that passes its fixed screen to the navigation
 * callback.
 */
package com.obdadex.iptvstream.desktop

/** 侧栏点击导航 */
internal class DesktopSidebarNavigateAction(
    private val onNavigate: (DesktopScreen) -> Unit,
    private val screen: DesktopScreen,
) : () -> Unit {
    override fun invoke() {
        onNavigate(screen)
    }
}
