package com.privilio.crm.debug.ui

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
    // Text is trimmed, so whitespace-only input is sent as an empty string.
    val resultValue = resultText.value.trim()
    // Upload files for both "complete" and "task-report"
    val uploads = if (action in setOf("complete", "task-report")) {
        // Every selected file is uploaded, one at a time, before workAction is called.
        files.value.map { it.upload() }
    } else {
        emptyList()
    }
    // Blank progress is omitted; non-numeric progress makes toInt throw after the uploads have
    // already run.
    val payload = if (action == "task-report") {
        JSONObject()
            .put("summary", reportSummary.value.trim())
            .put("risks", reportRisks.value.trim())
            .put("next_steps", reportNext.value.trim())
            .also { if (reportProgress.value.isNotBlank()) it.put("progress_percent", reportProgress.value.toInt()) }
    } else {
        JSONObject()
    }
    return api.workAction("tasks", taskId, action, revision, resultValue, payload, uploads)
}
