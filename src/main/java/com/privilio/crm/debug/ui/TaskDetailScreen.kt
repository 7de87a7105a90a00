/*
 * Shows one task and the actions the current user may take on it. An effect keyed on the task id
 * and a reload counter fetches the task, the current user and the assignable users together off
 * the main thread; the refresh button bumps the counter to run it again. Which sections appear
 * depends on the user's relation to the task (assignee, owner or manager) and on its status text.
 * The report, result and evidence inputs live in a persistent draft per task, while editing and
 * transfer use their own state and are rendered by TaskDetailEditContent and
 * TaskDetailColumnContent. One busy flag drives the spinner and disables the action buttons.
 */
package com.privilio.crm.debug.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 任务详情：字段、附件、执行报告与验收记录、处理记录；按身份和状态给出接收、汇报进度、提交完成、
 * 审批通过/退回、确认完成通知、修改和转交。每个动作带任务的 revision，完成后重新读取任务。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskDetailScreen(api: CrmApi, taskId: String, onBack: () -> Unit, onForceLogout: () -> Unit) {
    val onUnauthorized = onForceLogout
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first load succeeds. The body below needs both this and the current
    // user.
    val detail = remember { mutableStateOf<CrmApi.TaskDetail?>(null) }
    val me = remember { mutableStateOf<CrmApi.CurrentUser?>(null) }
    val assignees = remember { mutableStateOf(emptyList<CrmApi.AssignableUser>()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    // Only changes to this counter matter. Each increment restarts the load effect.
    val reload = remember { mutableStateOf(0) }
    val editing = remember { mutableStateOf(false) }
    val editTitle = remember { mutableStateOf("") }
    val editDueDate = remember { mutableStateOf("") }
    val editProblem = remember { mutableStateOf("") }
    val editNextAction = remember { mutableStateOf("") }
    val editResult = remember { mutableStateOf("") }
    // Kept apart from the report files, so files added while editing are not part of the draft.
    val editFiles = remember { mutableStateOf(emptyList<SelectedTaskFile>()) }
    val loadingFiles = remember { mutableStateOf(false) }
    val transferOpen = remember { mutableStateOf(false) }
    val transferMenuOpen = remember { mutableStateOf(false) }
    val transferAssignee = remember { mutableStateOf<CrmApi.AssignableUser?>(null) }
    val transferReason = remember { mutableStateOf("") }
    val resultText = remember { mutableStateOf("") }
    val reportSummary = remember { mutableStateOf("") }
    val reportRisks = remember { mutableStateOf("") }
    val reportNext = remember { mutableStateOf("") }
    val reportProgress = remember { mutableStateOf("") }
    // Part of the draft JSON through draftFiles and restored from it with restoreDraftFiles.
    val files = remember { mutableStateOf(emptyList<SelectedTaskFile>()) }
    // The report, result and evidence inputs are kept as a draft per task and account.
    val draft = rememberPersistentDraft(api, "task-$taskId") { json ->
        resultText.value = json.optString("result")
        reportSummary.value = json.optString("summary")
        reportRisks.value = json.optString("risks")
        reportNext.value = json.optString("next_steps")
        // Progress is kept as the text the user typed, in the same form it is shown in the field.
        reportProgress.value = json.optString("progress_percent")
        files.value = restoreDraftFiles(context, json)
    }
    // Given the JSON built from the current values on every recomposition, so each edit to these
    // fields reaches the draft.
    SavePersistentDraft(
        draft,
        JSONObject().put("result", resultText.value).put("summary", reportSummary.value).put("risks", reportRisks.value)
            .put("next_steps", reportNext.value).put("progress_percent", reportProgress.value).put("files", draftFiles(files.value)),
    )
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            // Set in the callback itself, before the coroutine starts, so the file buttons disable
            // at once.
            loadingFiles.value = true
            scope.launch { loadFiles(uris, context, files, onUnauthorized, error, loadingFiles) }
        }
    }
    val editFilePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            loadingFiles.value = true
            // Edit files go to their own list through loadEditFiles and share the same loading
            // flag as the report files.
            scope.launch { loadEditFiles(uris, editFiles, context, onUnauthorized, error, loadingFiles) }
        }
    }
    // Restarts for a new task id or a new counter value. The error is cleared at the start of each
    // run.
    LaunchedEffect(taskId, reload.value) {
        busy.value = true
        error.value = null
        try {
            // The three values come back together, so the task, the user and the assignees are
            // always assigned in the same pass.
            val (task, user, users) = withContext(Dispatchers.IO) { loadTaskState(api, taskId) }
            detail.value = task
            me.value = user
            assignees.value = users
        } catch (e: Exception) {
            handleError(onUnauthorized, error, e, "加载失败")
        } finally {
            // Cleared in every case, so a failed load still re-enables the buttons.
            busy.value = false
        }
    }
    // The shared path for the report and completion actions, which differ only in the action name
    // passed on.
    fun act(action: String) = runAction(
        scope, detail, error, resultText, reportSummary, reportNext, reportProgress, busy, info, draft, api, taskId, files, reportRisks, onUnauthorized, action,
    )
    // One busy flag covers the work of every button, so none overlap.
    fun work(fallback: String, block: suspend () -> Unit) = scope.runTaskWork(busy, error, info, onUnauthorized, fallback, block)
    Scaffold(topBar = { TopAppBar(title = { TaskDetailTitle(detail)() }, navigationIcon = { TaskDetailBackButton(onBack)() }) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            UploadProgress(api)
            if (busy.value) CircularProgressIndicator()
            draft.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            info.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            val record = detail.value
            val user = me.value
            // A failed reload leaves the last loaded task and user in place, so the body stays on
            // screen with the error shown above it.
            if (record != null && user != null) {
                val isAssignee = record.assignedTo == user.id
                val isOwner = record.ownerId == user.id
                // The owner or a manager may approve, return and edit. The assignee alone gets
                // accept, report and complete.
                val manages = isOwner || user.isManager()
                Text("状态：${record.status}", fontWeight = FontWeight.SemiBold)
                // Blank fields are dropped, so a task without a customer shows no customer line.
                listOf(
                    "负责人" to record.assigneeName, "创建人" to record.ownerName, "客户" to record.customerName,
                    "截止日期" to record.dueDate, "问题描述" to record.problem, "下一步动作" to record.nextAction,
                    "处理结果" to record.result, "验收标准" to record.acceptanceCriteria, "提交的结果" to record.submissionResult,
                ).filter { it.second.isNotBlank() }.forEach { (label, value) -> Text("$label：$value") }
                if (record.acceptedAt.isNotBlank()) Text("${record.acceptedByName} 已于 ${record.acceptedAt} 接收")
                // Accepting is offered only to the assignee and only in the 待处理 status.
                if (isAssignee && record.status == "待处理") {
                    Button(
                        AcceptAction(scope, detail, error, resultText, reportSummary, reportNext, reportProgress, busy, info, draft, api, taskId, files, reportRisks, onUnauthorized),
                        enabled = !busy.value,
                    ) { Text("接收任务") }
                }
                if (isAssignee && record.status == "处理中") {
                    // Also waits for the draft to be restored, so a report can't be sent before
                    // the saved inputs are back.
                    val ready = !busy.value && !loadingFiles.value && draft.ready
                    Text("汇报进度", style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(reportSummary.value, ReportSummaryChange(reportSummary), Modifier.fillMaxWidth(), label = { Text("工作总结") }, minLines = 2)
                    OutlinedTextField(reportRisks.value, ReportRisksChange(reportRisks), Modifier.fillMaxWidth(), label = { Text("阻碍 / 支持") })
                    OutlinedTextField(reportNext.value, ReportNextChange(reportNext), Modifier.fillMaxWidth(), label = { Text("下一步跟进") })
                    OutlinedTextField(
                        reportProgress.value, ReportProgressChange(reportProgress), Modifier.fillMaxWidth(), label = { Text("进度（%）") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    OutlinedButton(AttachFilesAction(picker), enabled = ready && files.value.size < 5) { FileCountLabel(files)(this) }
                    // The camera gets 52428800 minus the bytes already attached. For example, one
                    // file of 2428800 bytes leaves 50000000.
                    TaskCameraButton(
                        ready && files.value.size < 5, 52428800L - files.value.sumOf { it.size },
                        SetLoadingFiles(loadingFiles), AddSelectedFile(files),
                    ) { error.value = it }
                    files.value.forEachIndexed { index, file ->
                        Row {
                            Text(file.filename, Modifier.weight(1f))
                            // Removal is by index into the current list and is disabled while an
                            // action runs.
                            TextButton(RemoveFileAction(files, index), enabled = !busy.value) { Text("移除") }
                        }
                    }
                    Button({ act("task-report") }, enabled = ready) { Text("提交进度") }
                    OutlinedTextField(resultText.value, ResultTextChange(resultText), Modifier.fillMaxWidth(), label = { Text("处理结果") }, minLines = 2)
                    // Report and completion both go through act, with the same inputs and draft.
                    Button({ act("complete") }, enabled = ready) { Text("提交完成") }
                }
                if (manages && record.status == "待验收") {
                    // The same resultText holder backs this field and the assignee's 处理结果 field.
                    OutlinedTextField(resultText.value, ResultTextChange(resultText), Modifier.fillMaxWidth(), label = { Text("验收意见") }, minLines = 2)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            ApproveReportAction(scope, detail, error, resultText, reportSummary, reportNext, reportProgress, busy, info, draft, api, taskId, files, reportRisks, onUnauthorized),
                            enabled = !busy.value,
                        ) { Text("审批通过") }
                        OutlinedButton(
                            ReturnReportAction(scope, detail, error, resultText, reportSummary, reportNext, reportProgress, busy, info, draft, api, taskId, files, reportRisks, onUnauthorized),
                            enabled = !busy.value,
                        ) { Text("退回") }
                    }
                }
                // Shown only to the owner, once a completion notice exists and has not been marked
                // read. The acknowledged task returned by the call replaces the shown one.
                if (isOwner && record.completionNoticeAt.isNotBlank() && record.completionNoticeReadAt.isBlank()) {
                    OutlinedButton({ work("操作失败") { detail.value = withContext(Dispatchers.IO) { acknowledgeTask(api, taskId, record) } } }, enabled = !busy.value) {
                        Text("确认完成通知")
                    }
                }
                // Editing and transfer are hidden once the status is 已完成. Only managers and owners
                // see the edit button; the assignee sees transfer alone.
                if ((manages || isAssignee) && record.status != "已完成") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (manages) {
                            OutlinedButton(
                                EditToggle(record, editing, editTitle, editProblem, editNextAction, editDueDate, editResult, transferOpen, error),
                                enabled = !busy.value,
                            ) { EditButtonLabel(editing)(this) }
                        }
                        // Toggling transfer also leaves edit mode, so the two panels are not open
                        // together.
                        OutlinedButton(TransferToggle(transferOpen, editing), enabled = !busy.value) {
                            Text(if (transferOpen.value) "取消转交" else "转交任务")
                        }
                    }
                }
                if (editing.value) {
                    TaskDetailEditContent(
                        editTitle, busy, editDueDate, editProblem, editNextAction, editResult, loadingFiles, editFiles, editFilePicker,
                        error, scope, detail, info, api, taskId, editing, onUnauthorized,
                    )
                }
                // The returned content is invoked with this ColumnScope as its receiver.
                if (transferOpen.value) {
                    TaskDetailColumnContent(
                        busy, transferMenuOpen, transferAssignee, assignees, record, transferReason, scope, detail, error, info, api, taskId,
                        transferOpen, onUnauthorized,
                    )(this)
                }
                Text("附件", style = MaterialTheme.typography.titleMedium)
                if (record.attachments.isEmpty()) Text("暂无附件")
                record.attachments.forEach { attachment ->
                    // Downloaded, cached and handed to a viewer app through the FileProvider.
                    OutlinedButton({
                        work("没有可打开此附件的应用") {
                            val downloaded = withContext(Dispatchers.IO) { downloadAttachment(api, taskId, attachment) }
                            val file = withContext(Dispatchers.IO) { openAttachmentFile(context, attachment, downloaded) }
                            // The authority must match a FileProvider declared by the app.
                            // getUriForFile throws for a file outside that provider's configured
                            // paths.
                            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                            // The read grant lets the viewer app open the content URI.
                            // startActivity throws ActivityNotFoundException when no app handles
                            // the type, which is the case that fallback message describes.
                            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, downloaded.mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                        }
                    }, enabled = !busy.value) {
                        Text("${attachment.category} · ${attachment.filename}")
                    }
                }
                if (record.reports.isNotEmpty()) Text("执行报告与验收", style = MaterialTheme.typography.titleMedium)
                record.reports.forEach { Text(it) }
                Text("处理记录", style = MaterialTheme.typography.titleMedium)
                // Each history entry is one line of time, actor and action.
                record.history.forEach { Text("${it.createdAt} · ${it.actorName} · ${it.action}") }
            }
            // Disabled while busy, so a refresh never starts during another load or action.
            OutlinedButton({ reload.value++ }, enabled = !busy.value) { Text("刷新") }
        }
    }
}
