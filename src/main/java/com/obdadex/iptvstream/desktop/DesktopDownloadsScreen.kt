/*
 * The DOWNLOADS screen and what places and starts a download. The screen lists the running
 * downloads with their progress, size and speed and a cancel, the finished, failed and cancelled
 * ones, and the video files of the downloads folder, which play in the player or are deleted. The
 * folder is a setting with a default under the program's data folder; the movie details' Download
 * button and the player drawer's episode icon start downloads into it through DesktopDownloads.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdadex.iptvstream.desktop.DesktopDownloads.State
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import java.awt.Desktop
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The setting that holds the chosen downloads folder. */
private const val DOWNLOADS_FOLDER_SETTING = "downloadsFolder"

/** The downloads folder: the chosen one, else "downloads" under the program's data folder. */
internal fun desktopDownloadsDir(db: DesktopDatabase): File =
    runCatching { db.getSetting(DOWNLOADS_FOLDER_SETTING) }.getOrNull()?.takeIf { it.isNotBlank() }?.let(::File)
        ?: File(System.getProperty("user.home"), ".obdadex_iptv/downloads")

/** Saves [dir] as the downloads folder; the next download lands there. */
internal fun saveDesktopDownloadsDir(db: DesktopDatabase, dir: File) =
    persistSettingQuietly(db, DOWNLOADS_FOLDER_SETTING, dir.absolutePath)

/** Starts downloading [url] into the downloads folder, named after [title]. */
internal fun startDesktopDownload(db: DesktopDatabase, url: String, title: String): DesktopDownloads.Task =
    DesktopDownloads.start(url, title, desktopDownloadsDir(db))

/** A movie's link: its own for an M3U movie, else the one the active Xtream source builds. */
internal fun movieDownloadUrl(db: DesktopDatabase, movie: Map<String, Any?>): String? =
    movie["direct_url"]?.toString()?.takeIf { it.isNotBlank() } ?: resolveVodUrl(db, movie)

/** The movie details' Download button; it shows the movie as downloaded once its download is done. */
@Composable
internal fun MovieDownloadButton(db: DesktopDatabase, strings: AppStrings, movie: Map<String, Any?>) {
    val url = remember(movie) { mutableStateOf<String?>(null) }
    LaunchedEffect(movie) { url.value = withContext(Dispatchers.IO) { movieDownloadUrl(db, movie) } }
    val state = url.value?.let { DesktopDownloads.task(it)?.state }
    OutlinedButton(
        onClick = { url.value?.let { startDesktopDownload(db, it, cleanMediaTitle(movie["name"]?.toString().orEmpty())) } },
        enabled = url.value != null && state != State.RUNNING,
    ) {
        Icon(Icons.Filled.Download, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text(if (state == State.DONE) strings.downloadedLabel else strings.downloadAction)
    }
}

@Composable
internal fun DesktopDownloadsScreen(
    db: DesktopDatabase,
    strings: AppStrings,
    player: DesktopPlayerState,
    currentScreen: MutableState<DesktopScreen>,
) {
    val dir = remember { desktopDownloadsDir(db) }
    val files = remember { mutableStateOf(emptyList<File>()) }
    val filesRev = remember { mutableStateOf(0) }
    val confirmClear = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<File?>(null) }
    val tasks = DesktopDownloads.tasks.values.toList()
    val running = tasks.filter { it.state == State.RUNNING }
    val past = tasks.filter { it.state != State.RUNNING }
    // The folder is read again when a download ends and after a delete; a file whose latest
    // download has not finished is left out.
    LaunchedEffect(filesRev.value, tasks.map { it.state }) {
        files.value = withContext(Dispatchers.IO) { DesktopDownloads.downloadedFiles(dir) }
    }
    val finished = files.value.filter { f -> tasks.lastOrNull { it.target == f }?.let { it.state == State.DONE } ?: true }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp).widthIn(max = 820.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(strings.downloadsTitle.ifBlank { strings.playerDownloads }, color = DesktopUiColors.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(strings.folderFmt.format(dir.path), color = DesktopUiColors.textDim, fontSize = 12.sp)
        if (tasks.isEmpty() && finished.isEmpty()) Text(strings.noDownloadsHint, color = DesktopUiColors.textDim)
        if (running.isNotEmpty()) DownloadsHeading(strings.ongoingDownloads)
        running.forEach { task ->
            DownloadRow(task.title, downloadProgressText(task), Icons.Filled.Close, strings.downloadCancel, { DesktopDownloads.cancel(task.url) },
                below = {
                    if (task.totalBytes > 0) LinearProgressIndicator(progress = { task.progress }, Modifier.fillMaxWidth())
                    else LinearProgressIndicator(Modifier.fillMaxWidth())
                })
        }
        if (past.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DownloadsHeading(strings.pastDownloads, Modifier.weight(1f))
                TextButton(onClick = { confirmClear.value = true }) { Text(strings.clearAction) }
            }
        }
        past.forEach { task ->
            val status = when (task.state) {
                State.DONE -> strings.completedSizeFmt.format(DesktopDownloads.formatSize(task.doneBytes))
                State.FAILED -> strings.downloadFailedFmt.format(task.error)
                else -> strings.cancelledLabel
            }
            DownloadRow(task.title, status, Icons.Filled.Close, strings.removeLabel, { DesktopDownloads.dismiss(task.url) })
        }
        if (finished.isNotEmpty()) DownloadsHeading(strings.downloadedFilesFmt.format(finished.size))
        finished.forEach { file ->
            DownloadRow(file.name, DesktopDownloads.formatSize(file.length()), Icons.Filled.Delete, strings.deleteLabel, { deleteTarget.value = file }) {
                IconButton(onClick = {
                    player.play(file.absolutePath, file.nameWithoutExtension, "", false, DesktopScreen.DOWNLOADS, currentScreen)
                }) { Icon(Icons.Filled.PlayArrow, contentDescription = strings.playAction, tint = DesktopUiColors.accent) }
            }
        }
    }
    // Clearing drops every record that is not running; the files stay.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            title = { Text(strings.clearDlHistoryQ) },
            text = { Text(strings.clearDlHistoryNote) },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear.value = false
                    past.forEach { DesktopDownloads.dismiss(it.url) }
                }) { Text(strings.clearAction) }
            },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }) { Text(strings.dismissLabel) } },
        )
    }
    deleteTarget.value?.let { file ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            text = { Text(strings.deleteConfirmFmt.format(file.name)) },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget.value = null
                    file.delete()
                    filesRev.value++
                }) { Text(strings.deleteLabel) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text(strings.dismissLabel) } },
        )
    }
}

/** Bytes done of the whole (when known) and the average speed, once it is measured. */
private fun downloadProgressText(task: DesktopDownloads.Task): String {
    val size = DesktopDownloads.formatSize(task.doneBytes) +
        if (task.totalBytes > 0) " / ${DesktopDownloads.formatSize(task.totalBytes)}" else ""
    return listOf(size, task.speedText).filter { it.isNotBlank() }.joinToString(" • ")
}

@Composable
private fun DownloadsHeading(text: String, modifier: Modifier = Modifier) {
    Text(text, color = DesktopUiColors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = modifier.padding(top = 8.dp))
}

/** One card: a name over a line of status and what goes [below] it, then the [lead] action and the [icon] action. */
@Composable
private fun DownloadRow(
    name: String,
    status: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    iconLabel: String,
    onIcon: () -> Unit,
    below: @Composable () -> Unit = {},
    lead: @Composable () -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().background(DesktopUiColors.card, RoundedCornerShape(12.dp)).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(name, color = DesktopUiColors.text, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(status, color = DesktopUiColors.textDim, fontSize = 12.sp)
            below()
        }
        lead()
        IconButton(onClick = onIcon) { Icon(icon, contentDescription = iconLabel, tint = DesktopUiColors.textDim) }
    }
}

/** The settings row of the downloads folder: where it is, a folder chooser to change it, and opening it. */
@Composable
internal fun DownloadsFolderRow(db: DesktopDatabase, strings: AppStrings) {
    val folder = remember { mutableStateOf(desktopDownloadsDir(db)) }
    val message = remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) {
            Text(strings.downloadsFolder, color = DesktopUiColors.text)
            Text(strings.folderFmt.format(folder.value.path), color = DesktopUiColors.textDim, fontSize = 12.sp)
        }
        OutlinedButton(onClick = {
            val chooser = JFileChooser(folder.value).apply {
                dialogTitle = strings.chooseDownloadsFolder
                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            }
            if (chooser.showDialog(null, strings.chooseDownloadsFolder) == JFileChooser.APPROVE_OPTION) {
                saveDesktopDownloadsDir(db, chooser.selectedFile)
                folder.value = chooser.selectedFile
                message.value = strings.folderUpdated
            }
        }) { Text(strings.changeFolder) }
        OutlinedButton(onClick = {
            // The folder is made first, so a new one opens too; a desktop without a file manager does nothing.
            runCatching { folder.value.mkdirs(); Desktop.getDesktop().open(folder.value) }
        }) { Text(strings.openFolder) }
    }
    if (message.value.isNotBlank()) Text(message.value, color = DesktopUiColors.accent, fontSize = 12.sp)
}
