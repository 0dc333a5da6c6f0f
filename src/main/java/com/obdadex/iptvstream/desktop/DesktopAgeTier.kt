/*
 * Pairs an age-rating badge and label with the color that displays it.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private data class DesktopAgeTier(val badge: String, val label: String, val color: Color)

/**
 * The tier of a certification as the gateway gives it ("13+", "PG-13", "TV-MA", "G"): the age in
 * it, or the one its letters stand for, picks the colour; null for a blank certification.
 */
private fun desktopAgeTier(certification: String): DesktopAgeTier? {
    val cert = certification.trim().takeIf { it.isNotEmpty() } ?: return null
    val age = Regex("\\d+").find(cert)?.value?.toIntOrNull() ?: when (cert.uppercase()) {
        "R", "X", "TV-MA" -> 18
        "PG", "TV-PG" -> 7
        else -> 0
    }
    val color = when {
        age >= 17 -> Color(0xFFD32F2F)
        age >= 12 -> Color(0xFFF57C00)
        age >= 6 -> Color(0xFFFBC02D)
        else -> Color(0xFF388E3C)
    }
    return DesktopAgeTier(cert, cert, color)
}

/** A title's certification as a badge in its tier's colour; nothing when it has none. */
@Composable
internal fun DesktopAgeTierBadge(certification: String) {
    val tier = desktopAgeTier(certification) ?: return
    Surface(Modifier.semantics { contentDescription = tier.label }, RoundedCornerShape(6.dp), tier.color) {
        Text(tier.badge, Modifier.padding(horizontal = 8.dp, vertical = 3.dp), Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
