/*
 * Fetches the currently active playlist source from the desktop database; the result may be null.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.db.DesktopPlaylistSource

private suspend fun activeSource(db: DesktopDatabase): DesktopPlaylistSource? =
    db.getActivePlaylistSource()
