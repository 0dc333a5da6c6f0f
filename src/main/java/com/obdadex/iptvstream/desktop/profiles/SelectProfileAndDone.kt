/*
 * Clears the selected profile with select(null), then calls onDone.
 */
package com.obdadex.iptvstream.desktop.profiles

internal suspend fun selectProfileAndDone(
    profileManager: DesktopProfileManager,
    onDone: () -> Unit,
) { profileManager.select(null); onDone() }
