/*
 * Takes a photo with the system camera and turns it into a task attachment. The click handler
 * creates a temp JPEG in the cache, saves its path and launches the camera with a FileProvider
 * URI. The result callback reads that path back and drops failed captures. It then prepares the
 * file on the IO dispatcher and rejects results over the remaining byte budget. onBusy(true) is
 * raised at launch and lowered once the capture is cancelled or processed.
 */
package com.privilio.crm.debug.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun TaskCameraButton(
    enabled: Boolean,
    remainingBytes: Long,
    onBusy: (Boolean) -> Unit,
    onPrepared: (SelectedTaskFile) -> Unit,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saveable, so the path survives activity recreation while the camera app is in front; while
    // it is non-null the button stays disabled.
    var pendingPath by rememberSaveable { mutableStateOf<String?>(null) }
    var processing by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val path = pendingPath ?: return@rememberLauncherForActivityResult
        pendingPath = null
        val file = File(path)
        if (!success) {
            file.delete()
            onBusy(false)
            return@rememberLauncherForActivityResult
        }
        processing = true
        onBusy(true)
        scope.launch {
            try {
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )
                val prepared = withContext(Dispatchers.IO) { prepareTaskFile(context, uri) }
                // With remainingBytes at 10 MB and a 12 MB result, the prepared copy is deleted
                // and the thrown error reaches onError through the catch below.
                if (prepared.size > remainingBytes) {
                    prepared.localFile.delete()
                    error("附件合计最多50MB")
                }
                onPrepared(prepared)
            } catch (error: Exception) {
                onError(error.message ?: "照片读取失败，请重试")
            } finally {
                // The camera temp file is removed in every outcome; on success only the prepared
                // file is handed on.
                file.delete()
                processing = false
                onBusy(false)
            }
        }
    }
    OutlinedButton(
        onClick = {
            try {
                val directory = File(context.cacheDir, "task-camera").apply { mkdirs() }
                val file = File.createTempFile("camera-", ".jpg", directory)
                pendingPath = file.absolutePath
                onBusy(true)
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )
                launcher.launch(uri)
            } catch (e: Exception) {
                // The path is already set if the temp file was created but the URI or launch then
                // failed.
                pendingPath?.let { File(it).delete() }
                pendingPath = null
                onBusy(false)
                onError("无法打开相机，请确认手机有可用相机应用")
            }
        },
        enabled = enabled && !processing && pendingPath == null
    ) {
        Text(if (processing) "正在处理照片…" else "拍照添加附件")
    }
}
