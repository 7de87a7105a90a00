package com.privilio.crm.debug.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.roundToInt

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

/**
 * A picked customer attachment: an image (png, jpg, jpeg, webp) is scaled down to at most 1920 px on its longer
 * side and written as JPEG (quality 80) into the same upload-drafts file, named .jpg; any other file is
 * [prepareTaskFile]'s plain copy.
 */
fun readSelectedFile(context: Context, uri: Uri): SelectedTaskFile {
    val copy = prepareTaskFile(context, uri)
    if (copy.filename.substringAfterLast('.', "").lowercase() !in setOf("png", "jpg", "jpeg", "webp")) return copy
    val bitmap = BitmapFactory.decodeFile(copy.localFile.path) ?: return copy
    val scale = minOf(1f, 1920f / maxOf(bitmap.width, bitmap.height))
    val scaled = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).roundToInt()), maxOf(1, (bitmap.height * scale).roundToInt()), true)
    copy.localFile.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 80, it) }
    return SelectedTaskFile(copy.filename.substringBeforeLast('.') + ".jpg", copy.localFile, compressed = true)
}
