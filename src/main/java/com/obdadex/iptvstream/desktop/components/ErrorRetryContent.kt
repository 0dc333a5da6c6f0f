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
 * This is the internal implementation detail of Compose to add line number
 * information in the IR by desugaring lambdas and converting them into
 * singletons.
 */
internal object `ComposableSingletons$LoadingIndicatorKt` {
  // Retry button content: refresh icon followed by the retry label.
  internal val `lambda$1241153366`: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Rounded.Refresh,
        contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = getCurrentAppStrings().retry)
  }
}
