package com.privilio.crm.debug.ui
import com.privilio.crm.debug.data.ApiException

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun loadFiles(
    uris: List<Uri>,
    context: Context,
    files: MutableState<List<SelectedTaskFile>>,
    onUnauthorized: () -> Unit,
    error: MutableState<String?>,
    loadingFiles: MutableState<Boolean>
) = try {
    val prepared = withContext(Dispatchers.IO) { uris.map { prepareTaskFile(context, it) } }
    val next = files.value + prepared
    // Only the combined 50 MB total is capped here. On overflow, files.value is left unchanged.
    check(next.sumOf { it.size } <= 50L * 1024 * 1024) { "完成凭证合计最多 50MB" }
    files.value = next
    Unit
} catch (safeError: Exception) {
    handleError(onUnauthorized, error, safeError, "附件读取失败")
} finally {
    // This runs on both success and failure, so the loading flag always clears.
    loadingFiles.value = false
}

/**
 * Runs one request of the task screens: busy while it runs (which disables their buttons), earlier
 * messages cleared first, a failure shown by [handleError].
 */
internal fun CoroutineScope.runTaskWork(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    onUnauthorized: () -> Unit,
    fallback: String,
    block: suspend () -> Unit,
) {
    busy.value = true
    error.value = null
    info.value = null
    launch {
        try { block() } catch (e: Exception) { handleError(onUnauthorized, error, e, fallback) } finally { busy.value = false }
    }
}

/** A 401 ends the session; any other failure shows its message, or the fallback when it has none. */
internal fun handleError(onUnauthorized: () -> Unit, error: MutableState<String?>, e: Exception, fallback: String) {
    if (e is ApiException && e.code == 401) onUnauthorized() else error.value = e.message ?: fallback
}
