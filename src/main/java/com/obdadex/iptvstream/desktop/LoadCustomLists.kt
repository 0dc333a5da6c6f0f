/*
 * Returns the database's custom lists, or an empty list on failure.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal fun loadCustomLists(database: DesktopDatabase) = runCatching { database.customLists() }.getOrElse { emptyList() }
