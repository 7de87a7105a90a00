/*
 * Adds picked files to the edit selection. It reads them off the main thread and enforces a
 * five-file limit and a 50MB total.
 */
package com.privilio.crm.debug.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadEditFiles(
    uris: List<Uri>,
    editFiles: MutableState<List<SelectedTaskFile>>,
    context: Context,
    onUnauthorized: () -> Unit,
    error: MutableState<String?>,
    loadingFiles: MutableState<Boolean>
) = try {
    val current = editFiles.value
    // Counts files already selected, so 3 selected plus 3 picked fails before any file is read.
    check(current.size + uris.size <= 5) { "新增附件最多 5 个" }
    val prepared = withContext(Dispatchers.IO) { uris.map { prepareTaskFile(context, it) } }
    val next = editFiles.value + prepared
    // If this or any earlier step fails, the selection is left unchanged and handleError reports
    // the failure.
    check(next.sumOf { it.size } <= 50L * 1024 * 1024) { "新增附件合计最多 50MB" }
    editFiles.value = next
    Unit
} catch (safeError: Exception) {
    handleError(onUnauthorized, error, safeError, "附件读取失败")
} finally {
    // Clears the loading flag on success and on failure alike.
    loadingFiles.value = false
}
