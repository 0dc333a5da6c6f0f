/*
 * Merges one cloud favorite snapshot for a URL into the local favorites, using the local row's
 * timestamp to decide.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.account.desktopFavTypeOf
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

/** A remote removal deletes the local favorite only when it is newer than the
 *  local row; a remote entry is added only when no local row exists. */
internal suspend fun syncFavorite(
    db: DesktopDatabase,
    url: String,
    snapshot: DesktopAccountClient.CloudFavoriteEntry,
    pid: String,
) {
    val localAt = db.favoriteAt(url)
    if (snapshot.removed) {
        // Equal timestamps keep the local favorite.
        if (snapshot.at > localAt) db.removeFavorite(url)
    } else if (localAt == 0L) {
        // A non-removed remote entry never overwrites an existing local row, even a newer one; a
        // localAt of 0 counts as no row.
        db.upsertRemoteFavorite(
            url,
            desktopFavTypeOf(snapshot.kind),
            snapshot.title,
            snapshot.logo,
            snapshot.at,
            pid,
        )
    }
}
