/*
 * The in-app banner of a programme reminder that fell due: the programme, its channel and start
 * time. A click plays the channel, looked up among the channels Live TV shows (so a channel that
 * parental control hides is not played); the close button dismisses the banner.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdadex.iptvstream.desktop.catchup.DesktopCatchup
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppStrings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The banner of [fired]; playing or closing it clears [fired]. */
@Composable
internal fun ReminderBanner(
    db: DesktopDatabase,
    strings: AppStrings,
    fired: MutableState<DesktopCatchup.EpgReminder?>,
    onPlayStream: (String, String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val reminder = fired.value ?: return
    Row(
        modifier.padding(12.dp).clip(RoundedCornerShape(8.dp)).background(DesktopUiColors.card)
            .clickable {
                // The banner goes once the lookup is done: its scope ends with it.
                scope.launch {
                    val found = withContext(Dispatchers.IO) { findReminderChannel(db, strings, reminder) }
                    fired.value = null
                    found?.let { ch -> playChannelItem(strings, onPlayStream, mutableStateOf(emptyList()), ch) }
                }
            }.padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.NotificationsActive, contentDescription = strings.reminderNow, tint = DesktopUiColors.accent)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(reminder.programTitle, color = DesktopUiColors.text, fontWeight = FontWeight.Bold)
            Text("${reminder.channelName} · ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(reminder.startEpochMs))}",
                color = DesktopUiColors.textDim, fontSize = 12.sp)
        }
        Spacer(Modifier.width(12.dp))
        Icon(Icons.Default.PlayArrow, contentDescription = strings.clickToWatch, tint = DesktopUiColors.accent)
        IconButton({ fired.value = null }) { Icon(Icons.Default.Close, contentDescription = strings.close, tint = DesktopUiColors.textDim) }
    }
}

/**
 * The reminder's channel among the active source's live channels that parental control leaves
 * visible (SEARCH's list, each with the link it plays under); null when it is not there.
 */
internal suspend fun findReminderChannel(db: DesktopDatabase, strings: AppStrings, reminder: DesktopCatchup.EpgReminder): Map<String, Any?>? =
    loadDesktopSearchLiveChannels(db, strings, desktopParentalEnabled(db)).firstOrNull { DesktopCatchup.channelKey(it) == reminder.channelKey }
