/*
 * Prepares picked files on the IO dispatcher, then appends them to the selection only if the
 * combined size stays within 50 MB.
 */
package com.privilio.crm.debug.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addPickedFiles(uris: List<Uri>, filesState: MutableState<List<SelectedTaskFile>>, context: Context, errorState: MutableState<String?>, onUnauthorized: () -> Unit) {
    try {
        val prepared = withContext(Dispatchers.IO) {
            prepareFiles(uris, filesState, context)
        }
        val total = (filesState.value + prepared).sumOf { it.size }
        // Example: 30 MB already selected plus 25 MB picked exceeds the limit, so the whole batch
        // is rejected.
        if (total > 50L * 1024L * 1024L) {
            errorState.value = "附件合计最多 50MB"
            return
        }
        filesState.value = filesState.value + prepared
    } catch (exception: Exception) {
        handleError(onUnauthorized, errorState, exception, "附件读取失败")
    }
}
