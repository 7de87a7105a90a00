/*
 * Reads newly picked files on an IO thread and appends them to the task's attachments, limiting
 * both how many files are kept and their combined size. Any exception is passed to
 * failBusinessCreate.
 */
package com.privilio.crm.debug.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickTaskFiles(
    uris: List<Uri>,
    files: MutableState<List<SelectedTaskFile>>,
    context: Context,
    error: MutableState<String>,
    onUnauthorized: () -> Unit
) {
    try {
        val selectedFiles = withContext(Dispatchers.IO) {
            // Only the free slots out of five are filled; for example, with 3 files already held,
            // just 2 of 7 picked URIs are read.
            uris.take(5 - files.value.size).map {
                prepareTaskFile(context, it)
            }
        }
        val totalSize = (files.value + selectedFiles).sumOf {
            it.size
        }
        // The limit is 52,428,800 bytes, and if it is exceeded the whole new batch is dropped
        // while the files already held stay.
        if (totalSize > 50 * 1024 * 1024) {
            error.value = "附件合计最多 50MB"
        } else {
            files.value = files.value + selectedFiles
        }
    } catch (cause: Exception) {
        failBusinessCreate(
            onUnauthorized = onUnauthorized,
            error = error,
            cause = cause
        )
    }
}
