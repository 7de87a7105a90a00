/*
 * Saves a downloaded attachment's bytes into the app cache, named by the attachment's id and
 * filename.
 */
package com.privilio.crm.debug.ui

import android.content.Context

import com.privilio.crm.debug.data.CrmApi

import java.io.File

suspend fun openAttachmentFile(
    context: Context,
    attachment: CrmApi.TaskAttachment,
    downloaded: CrmApi.DownloadedAttachment,
): File {
    return cacheAttachment(
        context,
        "${attachment.id}-${attachment.filename}",
        downloaded.bytes,
    )
}

/** Writes the bytes under cacheDir/task-attachments, the folder the FileProvider shares. */
internal fun cacheAttachment(context: Context, name: String, bytes: ByteArray): File {
    val directory = File(context.cacheDir, "task-attachments").apply { mkdirs() }
    // Replaces path separators and other characters barred in file names with underscores, so
    // a/b:c.pdf becomes a_b_c.pdf; any existing file of that name is overwritten.
    return File(directory, name.replace(Regex("[\\\\/:*?\"<>|]"), "_")).apply { writeBytes(bytes) }
}
