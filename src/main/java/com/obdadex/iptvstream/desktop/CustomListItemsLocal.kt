/*
 * Reads the items of one custom list, by id, for syncing.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal suspend fun customListItemsLocal(db: DesktopDatabase, id: String) = db.customListItemsForSync(id)
