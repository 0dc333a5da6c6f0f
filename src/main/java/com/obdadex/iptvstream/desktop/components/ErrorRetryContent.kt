package com.obdadex.iptvstream.desktop.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdadex.iptvstream.desktop.util.getCurrentAppStrings

/**
 * Content of the Retry button in [ErrorRetry], built once and shared.
 */
internal object ErrorRetryContent {
  // Retry button content: refresh icon followed by the retry label.
  internal val retryButton: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Rounded.Refresh,
        contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = getCurrentAppStrings().retry)
  }
}
