package com.privilio.crm.debug.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun imagePickerUpload(
    pendingImages: MutableState<List<SelectedTaskFile>>,
    uris: List<Uri>,
    context: Context,
    error: MutableState<String?>,
    onUnauthorized: () -> Unit,
): suspend CoroutineScope.() -> Unit = {
    try {
        // The URIs are prepared on Dispatchers.IO, and the result is assigned after returning to
        // the caller's dispatcher.
        val files = withContext(Dispatchers.IO) {
            // Only as many as still fit into the limit of five images.
            uris.take(5 - pendingImages.value.size).map { prepareTaskFile(context, it) }
        }
        // Appends to the list as it is now, after the earlier picks and any removal made meanwhile.
        pendingImages.value = pendingImages.value + files
    } catch (e: Exception) {
        // A 401 goes to onUnauthorized instead of showing an error.
        if (e is ApiException && e.code == 401) {
            onUnauthorized()
        } else {
            // Falls back to the fixed text when the exception has no message.
            error.value = e.message ?: "图片读取失败"
        }
    }
}
