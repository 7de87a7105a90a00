package com.privilio.crm.debug.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Copies a picked file into filesDir/upload-drafts under a random UUID name, which its staged upload
 * takes as its id, keeping the name the picker shows.
 */
fun prepareTaskFile(context: Context, uri: Uri): SelectedTaskFile {
    val resolver = context.contentResolver
    val name = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: "附件"
    val file = File(File(context.filesDir, "upload-drafts").apply { mkdirs() }, UUID.randomUUID().toString())
    (resolver.openInputStream(uri) ?: throw IOException("无法读取附件")).use { input -> file.outputStream().use { input.copyTo(it) } }
    return SelectedTaskFile(name, file, compressed = false)
}
