/*
 * Reads the stored watch history from the local database as key/value rows.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal suspend fun loadHistory(db: DesktopDatabase): List<Map<String, Any?>> = db.getHistory()
