/*
 * Runs the due catch-up check, turning any thrown exception into a failed Result.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.catchup.DesktopCatchup
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

fun runCatchupCheck(database: DesktopDatabase): Result<Unit> = runCatching {
    DesktopCatchup.checkDue(database)
}
