package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** Ayar bölümü: başlık, açıklama, ikon, sıra ve içerik. */
data class DesktopSettingsSection(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val order: Int = 0,
    val content: @Composable () -> Unit
)
