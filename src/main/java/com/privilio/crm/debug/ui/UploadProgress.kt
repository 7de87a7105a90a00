/*
 * Renders the API's upload progress state as a caption and a full-width bar, and renders nothing
 * while that state is null.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.privilio.crm.debug.data.CrmApi

@Composable
fun UploadProgress(api: CrmApi) {
    val p = api.uploadProgress.collectAsState().value
    if (p != null) {
        // A zero total gives 0 instead of dividing by zero; e.g. 50 sent of 200 gives 0.25, shown
        // as 25%.
        val pct = if (p.total > 0) p.sent.toFloat() / p.total.toFloat() else 0f
        Text("正在上传 ${p.filename} · ${(pct * 100).toInt()}%（中断后可重试续传）")
        LinearProgressIndicator(
            progress = { pct },
            modifier = Modifier.fillMaxWidth()
        )
    }
}
