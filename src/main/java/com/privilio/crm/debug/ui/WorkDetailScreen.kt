/*
 * Shows one business record of the given collection, with the actions WORK_ACTIONS lists for that
 * collection, its attachments, its history and its related records. reloadWorkDetail fetches the
 * record and resets the chosen order line. runWorkDetail checks and collects the form, sends the
 * action with the record's revision, then clears the draft and the form and fetches the record
 * again. The reason, evidence and file inputs are persisted as a draft keyed by collection and id.
 * viewWorkFile writes a downloaded attachment into a cache folder and opens it through the
 * FileProvider.
 */
package com.privilio.crm.debug.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider

import com.privilio.crm.debug.data.CrmApi

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** The actions each kind offers on its detail, with their buttons; opportunities and projects change on their own screens. */
private val WORK_ACTIONS = mapOf(
    "quotes" to listOf("approve" to "审批通过", "reject" to "退回"),
    "cases" to listOf("resolve" to "提交处理结果"),
    "orders" to listOf("deliver" to "登记交付"),
    "inquiries" to listOf("close" to "关闭询价"),
)

/** 业务记录详情：字段、处理动作、附件、历史与相关记录。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkDetailScreen(
    api: CrmApi,
    collection: String,
    id: String,
    title: String,
    onBack: () -> Unit,
    onForceLogout: () -> Unit,
    onOpenProject: (String) -> Unit,
    onEditOpportunity: () -> Unit,
) {
    val kind = collection
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val detail = remember { mutableStateOf<CrmApi.WorkDetail?>(null) }
    val loading = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    val reason = remember { mutableStateOf("") }
    val evidence = remember { mutableStateOf("") }
    // An empty string means that no order line is chosen.
    val lineId = remember { mutableStateOf("") }
    val deliveryQuantity = remember { mutableStateOf("") }
    val deliveryDate = remember { mutableStateOf("") }
    val files = remember { mutableStateOf<List<SelectedTaskFile>>(emptyList()) }
    // Stays false for every collection except opportunities, and for those also when the
    // capability check fails.
    var editable by remember { mutableStateOf(false) }
    // What is typed for an action outlives leaving the screen, until the action succeeds.
    val draft = rememberPersistentDraft(api, "work-$kind-$id") { saved ->
        reason.value = saved.optString("reason"); evidence.value = saved.optString("evidence"); files.value = restoreDraftFiles(context, saved)
    }
    // Rebuilt on each recomposition, so every change to reason, evidence or files reaches the
    // draft.
    SavePersistentDraft(draft, JSONObject().put("reason", reason.value).put("evidence", evidence.value).put("files", draftFiles(files.value)))
    // The same object serves the first load and the refresh button.
    val reload = ReloadAction(scope, loading, error, api, kind, id, detail, lineId, onForceLogout)
    LaunchedEffect(kind, id) {
        reload()
        // An opportunity offers 修改 only where the server can edit one.
        if (kind == "opportunities") editable = runCatching { withContext(Dispatchers.IO) { api.capabilities().optBoolean("opportunity_edit") } }.getOrDefault(false)
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        scope.launch {
            // A cancelled picker maps to an empty list and leaves the files unchanged. If any
            // picked file fails to prepare, none of the batch is added, because the exception
            // comes before the assignment.
            try { files.value = files.value + withContext(Dispatchers.IO) { uris.map { prepareTaskFile(context, it) } } } catch (e: Exception) { failAction(onForceLogout, error, e) }
        }
    }
    Scaffold(topBar = { TopAppBar(title = { WorkDetailTitle(detail.value?.record, title)() }, navigationIcon = { WorkDetailBackButton(onBack)() }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (loading.value) CircularProgressIndicator()
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            draft.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            info.value?.let { Text(it) }
            detail.value?.let { d ->
                WorkItemCard(d.record, kind)
                if (d.record.description.isNotBlank()) Text(d.record.description)
                if (kind == "opportunities") {
                    Text("下一步：${d.raw.optString("next_action")}")
                    if (editable) OutlinedButton(onClick = onEditOpportunity) { Text("修改") }
                }
                // Collections with no entry in WORK_ACTIONS get no form at all.
                WORK_ACTIONS[kind]?.let { actions ->
                    OutlinedTextField(reason.value, ReasonChange(reason), Modifier.fillMaxWidth(), enabled = !busy.value, label = { KindTitle(kind)() })
                    if (kind == "cases") {
                        OutlinedTextField(evidence.value, EvidenceChange(evidence), Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("现场凭证") })
                        // Any MIME type may be picked for case evidence.
                        OutlinedButton(onClick = { picker.launch(arrayOf("*/*")) }, enabled = !busy.value) { Text("添加附件（${files.value.size}）") }
                    }
                    if (kind == "orders") {
                        // A missing lines array gives a length of 0, so the loop body and its
                        // lines!! never run without an array.
                        val lines = d.raw.optJSONArray("lines")
                        for (i in 0 until (lines?.length() ?: 0)) {
                            val line = lines!!.getJSONObject(i)
                            // The whole row handles the click. The radio button has no click
                            // handler of its own and only shows whether the line is chosen.
                            Row(Modifier.clickable(onClick = SetLineIdAction(line.optString("id"), lineId)), verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(lineId.value == line.optString("id"), null)
                                OrderLineLabel(line, i)(this)
                            }
                        }
                        OutlinedTextField(deliveryQuantity.value, SetDeliveryQuantityAction(deliveryQuantity), Modifier.fillMaxWidth(), label = { Text("交付数量") })
                        OutlinedTextField(deliveryDate.value, SetDeliveryDateAction(deliveryDate), Modifier.fillMaxWidth(), label = { Text("交付日期 YYYY-MM-DD") })
                    }
                    actions.forEach { (action, label) ->
                        Button(SubmitAction(action, scope, detail, busy, error, info, kind, draft, evidence, lineId, deliveryQuantity, deliveryDate, api, id, reason, files, onForceLogout), enabled = !busy.value) { Text(label) }
                    }
                }
                d.attachments.forEach { attachment ->
                    OutlinedButton(OpenAttachmentAction(attachment, scope, context, api, kind, id, onForceLogout, error)) { AttachmentLabel(attachment)(this) }
                }
                Text("处理记录", style = MaterialTheme.typography.titleMedium)
                d.history.forEach { Text("${it.createdAt} · ${it.actorName} · ${it.action}") }
                if (d.related.isNotEmpty()) Text("相关记录", style = MaterialTheme.typography.titleMedium)
                // A related project opens; other related records are shown only.
                d.related.forEach { WorkItemCard(it, it.kind, if (it.kind == "projects") Modifier.clickable { onOpenProject(it.id) } else Modifier) }
            }
            // Disabled while loading or while an action runs, so a reload never overlaps another
            // request.
            OutlinedButton(reload, enabled = !loading.value && !busy.value) { Text("刷新") }
        }
    }
}

internal fun CoroutineScope.reloadWorkDetail(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: CrmApi,
    kind: String,
    id: String,
    detail: MutableState<CrmApi.WorkDetail?>,
    lineId: MutableState<String>,
    onUnauthorized: () -> Unit,
) {
    // Each call launches its own coroutine in the receiver scope; the error is cleared before the
    // fetch.
    launch {
        loading.value = true
        error.value = null
        try {
            detail.value = withContext(Dispatchers.IO) { loadWorkDetail(api, kind, id) }
            // Deliveries change the order lines, so a line is chosen again.
            lineId.value = ""
        } catch (e: Exception) {
            // On failure the previously shown record and the chosen line stay as they were.
            failAction(onUnauthorized, error, e)
        } finally {
            loading.value = false
        }
    }
}

/** Runs one action with the form's reason, evidence, order-line delivery and files, then shows the record as it is now. */
internal fun CoroutineScope.runWorkDetail(
    detail: MutableState<CrmApi.WorkDetail?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    kind: String,
    draft: PersistentDraft,
    evidence: MutableState<String>,
    lineId: MutableState<String>,
    deliveryQuantity: MutableState<String>,
    deliveryDate: MutableState<String>,
    api: CrmApi,
    id: String,
    reason: MutableState<String>,
    files: MutableState<List<SelectedTaskFile>>,
    onUnauthorized: () -> Unit,
    action: String,
) {
    // Without a loaded record there is no revision to send, so nothing happens and no error is
    // shown.
    val current = detail.value ?: return
    // A case's result is required (its title carries the *).
    if (kind == "cases" && reason.value.isBlank()) {
        error.value = "请填写处理结果"
        return
    }
    // Only cases and orders add fields; other collections send an empty object. For an order with
    // line l1 chosen and quantity " 3 ", this gives
    // {"line_id":"l1","quantity":"3","delivery_date":...}. With no line chosen, line_id is sent as
    // "".
    val extra = JSONObject()
    if (kind == "cases") extra.put("evidence", evidence.value.trim())
    if (kind == "orders") extra.put("line_id", lineId.value).put("quantity", deliveryQuantity.value.trim()).put("delivery_date", deliveryDate.value.trim())
    launch {
        busy.value = true
        error.value = null
        info.value = null
        try {
            // A record without a revision is sent with revision 0.
            withContext(Dispatchers.IO) { runWorkAction(api, kind, id, action, current.record.revision ?: 0, extra, reason, files) }
            // The draft and the inputs are emptied only after the action succeeds; on failure
            // everything typed stays. The delivery date is not cleared here.
            draft.clear()
            reason.value = ""
            evidence.value = ""
            deliveryQuantity.value = ""
            files.value = emptyList()
            // A failure at this point comes after the action has already gone through, so the form
            // is already empty when the error appears.
            detail.value = withContext(Dispatchers.IO) { loadWorkDetail(api, kind, id) }
            lineId.value = ""
            info.value = "已提交"
        } catch (e: Exception) {
            failAction(onUnauthorized, error, e)
        } finally {
            // Cleared on both success and failure, which re-enables the action buttons.
            busy.value = false
        }
    }
}

internal fun CoroutineScope.openAttachment(
    context: Context,
    api: CrmApi,
    kind: String,
    id: String,
    onUnauthorized: () -> Unit,
    error: MutableState<String?>,
    attachment: CrmApi.WorkAttachment,
) {
    // The attachment id is put in front of the filename, so two attachments with the same name get
    // separate cache files.
    launch { viewWorkFile(context, "${attachment.id}-${attachment.filename}", onUnauthorized, error) { downloadAttachment(api, kind, id, attachment) } }
}

/** Downloads a file into the cache and hands it to a viewer app through the FileProvider. */
internal suspend fun viewWorkFile(context: Context, name: String, onUnauthorized: () -> Unit, error: MutableState<String?>, download: suspend () -> CrmApi.DownloadedAttachment) {
    try {
        val downloaded = withContext(Dispatchers.IO) { download() }
        // Replacing '/' keeps the name a single file inside work-attachments, and mkdirs creates
        // that folder the first time.
        val file = File(File(context.cacheDir, "work-attachments").apply { mkdirs() }, name.replace('/', '_'))
        withContext(Dispatchers.IO) { writeAttachmentFile(file, downloaded) }
        // The authority must match the app's FileProvider, and the cache folder must be among its
        // configured paths for this call not to throw.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, downloaded.mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (e: Exception) {
        // The catch also covers startActivity failing when no app can view the MIME type.
        failAction(onUnauthorized, error, e)
    }
}
