/*
 * Downloads subtitle id to a temporary file; gives null without a client.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.account.DesktopAccountBridge

suspend fun downloadSubtitle(id: Long): String? =
    DesktopAccountBridge.client?.downloadSubToTemp(id)
