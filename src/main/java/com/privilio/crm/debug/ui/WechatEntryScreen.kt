/*
 * Compose screen for recording a chat conversation against a customer by hand: the user pastes or
 * types text, searches for and picks a customer, sets a time, ticks a confirmation, and may attach
 * images or documents. Every field lives in remembered Compose state, is written to a persistent
 * draft on each recomposition and is read back through the draft's restore callback. Picking a
 * customer starts a server capability check that gates both submit buttons. Local files must be
 * uploaded through saveSharedFiles before saveWechatEntry can save the text, and any uploaded ids
 * lock the customer search.
 */
package com.privilio.crm.debug.ui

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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun WechatEntryScreen(
    api: CrmApi,
    onBack: () -> Unit,
    onAttachments: (String) -> Unit,
    onUnauthorized: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var customers by remember { mutableStateOf<List<CrmApi.Customer>>(emptyList()) }
    // The State objects are kept next to their delegated vars so they can be passed to
    // saveSharedFiles and saveWechatEntry, which read and write them from a coroutine.
    val customerState = remember { mutableStateOf<CrmApi.Customer?>(null) }
    var customer by customerState
    val textState = remember { mutableStateOf(WechatShare.text.value) }
    var text by textState
    // Defaults to the current time as an ISO-8601 string with the +08:00 offset. The field is free
    // text, so nothing here checks its format.
    val occurredAtState = remember { mutableStateOf(OffsetDateTime.now(ZoneId.of("Asia/Shanghai")).toString()) }
    var occurredAt by occurredAtState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    var confirmed by remember { mutableStateOf(false) }
    var serverReady by remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf(WechatShare.warning.value) }
    var message by messageState
    val savedState = remember { mutableStateOf(false) }
    var saved by savedState
    // Saved in the draft under "key", so a restored draft keeps the same request id instead of
    // getting a new UUID.
    val requestIdState = remember { mutableStateOf(UUID.randomUUID().toString()) }
    var requestId by requestIdState
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val filesState = remember { mutableStateOf<List<SelectedTaskFile>>(emptyList()) }
    var files by filesState
    val uploadedIdsState = remember { mutableStateOf<List<String>>(emptyList()) }
    var uploadedIds by uploadedIdsState
    // Copies the picked or shared documents locally, keeping only supported types up to 10MB each.
    fun prepareUris(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // Loaded files, uploaded ids and new picks all count toward five. For example, 2 + 1 + 3 =
        // 6 is rejected before any file is read.
        if (files.size + uploadedIds.size + uris.size > 5) { message = "最多选择5个附件"; return }
        busy = true
        scope.launch {
            try {
                uris.forEach { uri ->
                    val loaded = withContext(Dispatchers.IO) { prepareWechatFile(context, uri) }
                    // The extension is taken from the last dot and lowercased, so "Report.PDF"
                    // gives "pdf". A name with no dot yields the whole name, which fails the
                    // check.
                    val ext = loaded.filename.substringAfterLast('.').lowercase()
                    // The limit is 10 × 1024 × 1024 = 10,485,760 bytes, and a file of exactly that
                    // size passes. A rejected file's local copy is deleted, and error throws into
                    // the catch below, which shows its message.
                    if (loaded.size > 10 * 1024 * 1024 || ext !in setOf("pdf", "doc", "docx", "xls", "xlsx", "png", "jpg", "jpeg", "webp")) {
                        loaded.localFile.delete(); error("请选择支持的图片或文档，附件不能超过10MB")
                    }
                    // Files are appended one at a time, so files read before a failing one stay
                    // selected. WechatShare.files is cleared only when the whole batch succeeds.
                    files = files + loaded
                }
                WechatShare.files.value = emptyList(); confirmed = false; message = "附件草稿已保留，请核对客户"
            } catch (e: Exception) { message = e.message ?: "读取附件失败" } finally { busy = false }
        }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        prepareUris(uris)
    }
    val draft = rememberPersistentDraft(api, "wechat-manual") { d ->
        query = d.optString("query"); text = d.optString("content", text); occurredAt = d.optString("time", occurredAt); requestId = d.optString("key", requestId)
        files = restoreDraftFiles(context, d)
        uploadedIds = d.optJSONArray("uploaded_ids")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        // A blank customer_id leaves the current customer untouched. This matches the payload
        // below, which stores empty strings when no customer is chosen.
        d.optString("customer_id").ifBlank { null }?.let { customer = CrmApi.Customer(it, d.optString("customer_name")) }
    }
    // Rebuilt on every recomposition, so the draft always reflects the latest state.
    val draftPayload = JSONObject().put("query", query).put("content", text).put("time", occurredAt).put("key", requestId)
        .put("files", draftFiles(files)).put("uploaded_ids", JSONArray(uploadedIds))
        .put("customer_id", customer?.id ?: "").put("customer_name", customer?.name ?: "")
    SavePersistentDraft(draft, draftPayload)
    // Keyed on the customer id, so it reruns whenever the selection changes. serverReady is reset
    // first so the submit buttons stay disabled while the check runs, and with no customer it
    // stays false.
    LaunchedEffect(customer?.id) {
        serverReady = false
        val selected = customer ?: return@LaunchedEffect
        try { serverReady = withContext(Dispatchers.IO) { isManualCommunicationSupported(api, selected) } ; if (!serverReady) message = "微信结构化录入待服务端升级，草稿可保留，暂不能提交" }
        catch (e: Exception) { if (e is ApiException && e.code == 401) onUnauthorized(); message = "无法确认服务端状态，请稍后重试" }
    }
    // Runs when draft.ready changes and acts only once it is true, passing files handed over
    // through WechatShare into the same checks as picked files.
    LaunchedEffect(draft.ready) { if (draft.ready && WechatShare.files.value.isNotEmpty()) prepareUris(WechatShare.files.value) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("录入微信沟通", style = MaterialTheme.typography.titleLarge)
        Text("手动粘贴已获授权的沟通文字。人工确认后保存为客户跟进，图片和文件保存到客户附件。")
        // Once saved is true, most inputs stay disabled for the rest of the screen's life.
        val editable = !busy && !saved
        OutlinedButton(onClick = {
            val pasted = clipboard.getText()?.text.orEmpty()
            when {
                pasted.isBlank() -> message = "剪贴板暂无文字，请先到微信复制聊天内容"
                pasted.length > 1600 -> message = "文字超过1600字，请分段粘贴；未截断原文"
                text.isNotBlank() -> message = "输入框已有内容，请清空后再粘贴，避免覆盖草稿"
                else -> { text = pasted; confirmed = false; message = "已粘贴，请核对内容" }
            }
        }, Modifier.fillMaxWidth(), enabled = editable) { Text("粘贴剪贴板文字") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons share one launcher, so image and document picks go through the same
            // size, extension and count checks in prepareUris.
            OutlinedButton({ picker.launch(arrayOf("image/png", "image/jpeg", "image/webp")) }, Modifier.weight(1f), enabled = draft.ready && editable) { Text("选择图片") }
            OutlinedButton({ picker.launch(arrayOf("application/pdf", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) }, Modifier.weight(1f), enabled = draft.ready && editable) { Text("选择文件") }
        }
        Text("微信转发面板可能只支持特定应用。可先复制文字、保存截图或下载文件，再从这里录入。", style = MaterialTheme.typography.bodySmall)
        // Uploaded ids belong to the chosen customer, so a new search clears both. The field, search
        // and results are locked once uploads exist, so the customer cannot change underneath them.
        OutlinedTextField(query, { query = it; customer = null; uploadedIds = emptyList(); confirmed = false }, Modifier.fillMaxWidth(), label = { Text("搜索已授权客户") }, enabled = editable && uploadedIds.isEmpty())
        // On a 401 this calls onUnauthorized and still shows the failure message. busy is cleared
        // in every case.
        Button({
            busy = true; scope.launch {
                try { val r = withContext(Dispatchers.IO) { api.listCustomers(query) }; customers = r; message = if (r.isEmpty()) "没有可关联客户，请先完成客户关联后再保存" else "请选择客户并核对后保存" }
                catch (e: Exception) { if (e is ApiException && e.code == 401) onUnauthorized(); message = "客户查询失败，请稍后重试" } finally { busy = false }
            }
        }, enabled = !busy && !saved && query.isNotBlank() && uploadedIds.isEmpty()) { Text("查询客户") }
        // Choosing a result clears the list and resets confirmation, which reruns the server check
        // above.
        customers.forEach { c ->
            TextButton({ customer = c; customers = emptyList(); confirmed = false }, enabled = !saved && uploadedIds.isEmpty()) { Text(c.name) }
        }
        customer?.let { Text("关联客户：${it.name}") }
        OutlinedTextField(occurredAt, { occurredAt = it; confirmed = false }, Modifier.fillMaxWidth(), enabled = editable, label = { Text("沟通时间") })
        // An edit that would exceed 1600 characters is ignored entirely rather than cut short,
        // matching the paste limit.
        OutlinedTextField(text, { if (it.length <= 1600) { text = it; confirmed = false } }, Modifier.fillMaxWidth(), enabled = editable, label = { Text("沟通内容") }, minLines = 5)
        Row(verticalAlignment = Alignment.Top) {
            // Every change to customer, time, text or files sets confirmed back to false, so the
            // box must be ticked again after any edit.
            Checkbox(confirmed, { confirmed = it }, enabled = editable)
            Text("已核对客户、时间和内容，并获得录入授权")
        }
        draft.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Text(message)
        if (files.isNotEmpty()) { Text("已选择 ${files.size} 个附件；核对客户后单独上传，最多10MB/个。"); files.forEach { f ->
            Row(Modifier.fillMaxWidth()) { Text(f.filename, Modifier.weight(1f)); TextButton({ files = files.filter { it != f }; f.localFile.delete(); confirmed = false }, enabled = !busy) { Text("移除") } } }
            // Needs a passed server check, a chosen customer and confirmation. The draft and
            // payload are passed along with the state holders.
            Button({
                busy = true; scope.launch { saveSharedFiles(draft, draftPayload, onUnauthorized, customerState, filesState, api, requestIdState, uploadedIdsState, messageState, busyState) }
            }, enabled = serverReady && !busy && customer != null && confirmed) { Text("上传附件") } }
        // Enabled only when no local files remain, so attachments must be uploaded or removed
        // before the text can be saved. The uploaded ids go along with the entry.
        Button({
            busy = true; scope.launch { saveWechatEntry(draft, onUnauthorized, customerState, occurredAtState, textState, uploadedIdsState, api, messageState, savedState, requestIdState, busyState) }
        }, enabled = serverReady && draft.ready && editable && confirmed && customer != null && text.isNotBlank() && files.isEmpty()) { Text(if (busy) "处理中…" else "确认保存文字") }
        // Opens the attachment flow for the chosen customer's id, separate from this screen's own
        // uploads.
        OutlinedButton({ customer?.let { onAttachments(it.id) } }, enabled = !busy && customer != null) { Text("上传截图/图片到客户附件") }
        Text("文字与附件分别保存。截图不会自动识别为聊天文字；不会自动发送消息或推进商机。", style = MaterialTheme.typography.bodySmall)
        TextButton(onBack, enabled = !busy) { Text("返回客户列表") }
    }
}
