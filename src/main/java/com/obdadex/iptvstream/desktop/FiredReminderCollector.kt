/*
 * Collects fired EPG reminders into a Compose state, so each new emission replaces the reminder
 * that readers of that state see.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.catchup.DesktopCatchup
import kotlinx.coroutines.flow.FlowCollector

class FiredReminderCollector(private val firedReminder: MutableState<DesktopCatchup.EpgReminder?>) : FlowCollector<DesktopCatchup.EpgReminder> {
    override suspend fun emit(value: DesktopCatchup.EpgReminder) { firedReminder.value = value }
}
