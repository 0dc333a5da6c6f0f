/*
 * Fetches one subtitle file by id over HTTP and saves it as a UTF-8 .srt temp file, returning its
 * absolute path. Any non-success status, missing or blank body, or thrown error yields null
 * instead.
 */
package com.obdadex.iptvstream.desktop.account

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import java.io.File

internal suspend fun CoroutineScope.downloadSubToTemp(client: DesktopAccountClient, fileId: Long): String? {
    return runCatching {
        val req = Request.Builder().url("${DesktopSecrets.MEDIA_SYNC_BASE_URL}/api/subs/file?id=$fileId").get()
        val auth = client.token

        // The bearer header is added only when the client holds a token.
        if (auth != null)
            req.header("Authorization", "Bearer $auth")

        val res = client.http.newCall(req.build()).execute()

        res.use {
            if (!res.isSuccessful) return@runCatching null

            val srt = res.body?.string() ?: return@runCatching null

            if (srt.isBlank()) return@runCatching null

            val f = File.createTempFile("swl-sub-$fileId-", ".srt")

            f.writeText(srt, Charsets.UTF_8)
            // The temp file is deleted when the JVM exits, so the returned path is valid only for
            // this process.
            f.deleteOnExit()
            f.absolutePath
        }
    }.getOrNull()
}
