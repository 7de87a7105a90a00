/*
 * Sends one workflow action on a task and refreshes the screen. runActionRequest turns the Compose
 * input states into uploads and a JSON payload, then calls workAction. runAction runs it on the IO
 * dispatcher inside runTaskWork, reloads the task, then resets the inputs and sets a confirmation
 * message.
 */
package com.privilio.crm.debug.ui
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import org.json.JSONObject

internal suspend fun runActionRequest(
    action: String,
    api: CrmApi,
    taskId: String,
    revision: Int?,
    resultText: MutableState<String>,
    files: MutableState<List<SelectedTaskFile>>,
    reportSummary: MutableState<String>,
    reportRisks: MutableState<String>,
    reportNext: MutableState<String>,
    reportProgress: MutableState<String>,
): JSONObject {
    val resultValue = resultText.value.trim()
    // Upload files for both "complete" and "task-report"
    val uploads = if (action in setOf("complete", "task-report")) {
        // Only these two actions upload, each selected file in list order, before the action call
        // is made.
        files.value.map { it.upload() }
    } else {
        emptyList()
    }
    val payload = if (action == "task-report") {
        JSONObject()
            .put("summary", reportSummary.value.trim())
            .put("risks", reportRisks.value.trim())
            .put("next_steps", reportNext.value.trim())
            .also { if (reportProgress.value.isNotBlank()) it.put("progress_percent", reportProgress.value.toInt()) }
    } else {
        JSONObject()
    }
    // The revision must be non-null here, because !! throws otherwise.
    return api.workAction("tasks", taskId, action, revision!!, resultValue, payload, uploads)
}

/**
 * Runs one task action with the task's revision, then shows the reloaded task. On success the
 * report, result and file inputs (and their draft) are cleared; on failure they stay for a retry.
 */
internal fun runAction(
    scope: CoroutineScope,
    detail: MutableState<CrmApi.TaskDetail?>,
    error: MutableState<String?>,
    resultText: MutableState<String>,
    reportSummary: MutableState<String>,
    reportNext: MutableState<String>,
    reportProgress: MutableState<String>,
    busy: MutableState<Boolean>,
    info: MutableState<String?>,
    draft: PersistentDraft,
    api: CrmApi,
    taskId: String,
    files: MutableState<List<SelectedTaskFile>>,
    reportRisks: MutableState<String>,
    onUnauthorized: () -> Unit,
    action: String,
) {
    // With no task loaded there is no revision to send, so nothing runs.
    val record = detail.value ?: return
    scope.runTaskWork(busy, error, info, onUnauthorized, "操作失败") {
        withContext(Dispatchers.IO) {
            runActionRequest(action, api, taskId, record.revision, resultText, files, reportSummary, reportRisks, reportNext, reportProgress)
        }
        detail.value = withContext(Dispatchers.IO) { reloadTaskAfterAction(api, taskId) }
        // The input resets sit between draft.clear and draft.resume; if either request throws,
        // none of these lines run and the inputs stay.
        draft.clear()
        listOf(resultText, reportSummary, reportRisks, reportNext, reportProgress).forEach { it.value = "" }
        files.value = emptyList()
        draft.resume()
        // Any action string not listed here falls to the else message.
        info.value = when (action) {
            "accept" -> "已接收任务"
            "task-report" -> "进度已提交"
            "complete" -> "已提交完成"
            "review-approve" -> "已审批通过"
            else -> "已退回"
        }
    }
}
