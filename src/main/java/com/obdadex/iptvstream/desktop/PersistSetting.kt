/*
 * Saves one setting, printing any failure rather than throwing, so callers need no error handling.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

fun persistSettingQuietly(database: DesktopDatabase, key: String, value: String) {
    runCatching { database.setSetting(key, value) }.onFailure { it.printStackTrace() }
}
