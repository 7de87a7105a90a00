/*
 * Shows a customer's attachments, lets the user pick one file and a category, uploads it, and
 * opens existing attachments in another app. Picking, uploading, opening and reloading all share
 * one busy flag and one error message, and each clears the error and sets busy before launching
 * its coroutine; the upload, open and refresh buttons are disabled while busy. Network and file
 * work runs on the IO dispatcher, and only the results are written back into Compose state. The
 * chosen category and file are kept in a per-customer persistent draft, so an unsent pick can be
 * restored later, and the draft is cleared only after an upload succeeds. A 401 from the API
 * signals the caller through onUnauthorized, and the message is still shown.
 */
package com.privilio.crm.debug.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerAttachmentsScreen(
    api: CrmApi,
    customerId: String,
    onBack: () -> Unit,
    onUnauthorized: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Items, busy and error are kept as MutableState objects rather than only delegated vars, so
    // the same state can be passed to the top-level reload and handle functions, which write to it
    // from coroutines.
    val itemsState = remember { mutableStateOf<List<CrmApi.CustomerAttachment>>(emptyList()) }
    var items by itemsState
    var selected by remember { mutableStateOf<SelectedTaskFile?>(null) }
    var category by remember { mutableStateOf("合同") }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var info by remember { mutableStateOf<String?>(null) }

    // Local shorthand binding this screen's callback and error state; with four arguments, the
    // inner call resolves to the top-level handle, not to itself.
    fun handle(e: Exception, fallback: String) = handle(onUnauthorized, errorState, e, fallback)

    // The draft key includes customerId, so each customer has its own draft. On restore, a missing
    // category falls back to the first option and only the first restored file is selected.
    val draft = rememberPersistentDraft(api, "customer-attachment-$customerId") { values ->
        category = values.optString("category", "合同")
        selected = restoreDraftFiles(context, values).firstOrNull()
    }
    // Runs on every recomposition with the current values; the files entry holds zero or one file
    // because at most one is selected.
    SavePersistentDraft(
        draft,
        JSONObject()
            .put("category", category)
            .put("files", draftFiles(listOfNotNull(selected))),
    )

    // A cancelled picker delivers a null Uri, which returns early before busy is set.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        busy = true
        error = null
        // The copy is made off the main thread; the type and size checks refuse a file before it is selected.
        scope.launch { pickCustomerAttachment(draft, context, uri, { selected = it }, { info = it }, { error = it }, { busy = it }, onUnauthorized) }
    }

    // Seven arguments select the top-level reload; this local function only fixes this screen's
    // state.
    fun reload() = reload(scope, busyState, errorState, api, customerId, itemsState, onUnauthorized)

    // Keyed on customerId, so the list loads when the screen first appears and again whenever the
    // id changes.
    LaunchedEffect(customerId) { reload() }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("客户附件") },
            navigationIcon = { TextButton(onClick = onBack) { Text("返回") } },
        )
    }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            UploadProgress(api)
            draft.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            info?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            Text("上传新附件", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                listOf("合同", "其他").forEach { value ->
                    RadioButton(selected = category == value, onClick = { category = value }, enabled = !busy)
                    Text(value, modifier = Modifier.padding(end = 12.dp))
                }
            }
            OutlinedButton(
                onClick = { picker.launch(arrayOf("*/*")) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(selected?.filename ?: "选择合同或其他附件") }
            // 10L * 1024 * 1024 = 10,485,760 bytes; dividing by 1,048,576 shows "10" in the hint.
            Text(
                "单个文件最多 ${MAX_CUSTOMER_ATTACHMENT_BYTES / 1_048_576}MB；图片会自动压缩。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Button(
                onClick = {
                    val file = selected ?: return@Button
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            val response = withContext(Dispatchers.IO) {
                                api.uploadCustomerAttachment(customerId, category, file.upload(), file.localFile.name)
                            }
                            // Selection and local draft are cleared only after the upload
                            // succeeds, so a failed upload leaves the file ready to retry.
                            selected = null
                            draft.clear()
                            file.localFile.delete()
                            info = "已上传附件「${response.filename}」"
                            // The list is fetched again rather than patched from the response, so
                            // it matches the server. If this fetch fails, the upload has still
                            // gone through and only the error is shown.
                            items = withContext(Dispatchers.IO) { api.listCustomerAttachments(customerId) }
                        } catch (e: Exception) {
                            handle(e, "上传客户附件失败")
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = selected != null && !busy && draft.ready,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (busy) "处理中…" else "上传附件") }
            Text("已有附件", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // The empty-list notice is hidden while busy, so it does not appear during the first
            // load before any items arrive.
            if (!busy && items.isEmpty()) {
                Text("暂无附件", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            items.forEach { attachment ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(attachment.filename, fontWeight = FontWeight.SemiBold)
                        Text("${attachment.category}｜${formatCustomerSize(attachment.size)}")
                        OutlinedButton(
                            onClick = {
                                busy = true
                                error = null
                                scope.launch {
                                    try {
                                        val downloaded = withContext(Dispatchers.IO) {
                                            // The downloaded result supplies both the bytes
                                            // written to cache and the MIME type given to the
                                            // viewer intent.
                                            api.downloadCustomerAttachment(customerId, attachment)
                                        }
                                        val file = withContext(Dispatchers.IO) {
                                            cacheCustomerAttachment(context, attachment.filename, downloaded.bytes)
                                        }
                                        // The authority must match a FileProvider declared in the
                                        // manifest; getUriForFile throws for a file outside its
                                        // configured paths, and that error lands in the catch
                                        // below.
                                        val uri = FileProvider.getUriForFile(
                                            context,
                                            "${context.packageName}.fileprovider",
                                            file,
                                        )
                                        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
                                            setDataAndType(uri, downloaded.mime)
                                            // Lets the receiving app read the content URI without
                                            // having storage access of its own.
                                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        })
                                    } catch (e: Exception) {
                                        // The fallback text is shown only when the exception has
                                        // no message; download and cache failures arrive here too.
                                        handle(e, "没有可打开此附件的应用")
                                    } finally {
                                        busy = false
                                    }
                                }
                            },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("打开") }
                    }
                }
            }
            OutlinedButton(onClick = { reload() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("刷新") }
        }
    }
}

/**
 * 10 MiB. The picker hint divides this by 1,048,576 for display.
 */
internal const val MAX_CUSTOMER_ATTACHMENT_BYTES = 10L * 1024 * 1024
internal val customerAttachmentExtensions = setOf("pdf", "docx", "xlsx", "png", "jpg", "jpeg", "webp")

private fun cacheCustomerAttachment(context: Context, filename: String, bytes: ByteArray): File {
    // mkdirs is harmless when the directory already exists.
    val dir = File(context.cacheDir, "customer-attachments").apply { mkdirs() }
    // Keep only filesystem-safe characters and cap the length of the cached name.
    val safe = filename.replace(Regex("[^A-Za-z0-9._-]"), "_").take(180).ifBlank { "attachment" }
    // writeBytes replaces any existing file, so two attachments whose names sanitize to the same
    // string share one cache file, and the later open overwrites it.
    return File(dir, safe).apply { writeBytes(bytes) }
}

/**
 * Sizes of 1,048,576 bytes or more use two-decimal MB; for example 1,572,864 gives "1.50 MB".
 * Smaller sizes give whole KB; for example 2,048 gives "2 KB" and 0 gives "0 KB".
 */
private fun formatCustomerSize(size: Long): String =
    if (size >= 1_048_576) "%.2f MB".format(size / 1024f / 1024f) else "%.0f KB".format(size / 1024f)

internal fun reload(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    api: CrmApi,
    customerId: String,
    itemsState: MutableState<List<CrmApi.CustomerAttachment>>,
    onUnauthorized: () -> Unit,
) {
    // Busy and error are set before launch, so the UI is disabled and the old error is cleared in
    // the same frame as the click.
    busyState.value = true
    errorState.value = null
    scope.launch {
        try {
            // On failure the previous list is kept, because itemsState is assigned only when the
            // fetch returns.
            itemsState.value = withContext(Dispatchers.IO) { api.listCustomerAttachments(customerId) }
        } catch (e: Exception) {
            handle(onUnauthorized, errorState, e, "加载客户附件失败")
        } finally {
            busyState.value = false
        }
    }
}

/**
 * On a 401 the caller's callback runs first, and the message is set afterwards either way.
 */
internal fun handle(onUnauthorized: () -> Unit, error: MutableState<String?>, e: Exception, fallback: String) {
    if (e is ApiException && e.code == 401) onUnauthorized()
    // The exception message wins over the fallback; the fallback is used only when the message is
    // null.
    error.value = e.message ?: fallback
}
