/*
 * Saves the task edit form. saveEdit trims the five text fields into a JSON object and runs
 * saveEditRequest on the IO dispatcher through runTaskWork. saveEditRequest uploads the chosen
 * files and sends an "edit" work action with the revision. The task is then reloaded and edit mode
 * is closed.
 */
package com.privilio.crm.debug.ui
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import org.json.JSONObject

internal suspend fun saveEditRequest(
    revision: Int?,
    api: CrmApi,
    taskId: String,
    extra: JSONObject,
    editFiles: MutableState<List<SelectedTaskFile>>,
): JSONObject {
    // A null revision throws here, before any file is uploaded.
    val rev = revision!!
    val editUploads = editFiles.value.map { it.upload() }
    // Only extra and attachments are named, so the result-text parameter keeps its default.
    return api.workAction("tasks", taskId, "edit", rev, extra = extra, attachments = editUploads)
}

/** Saves the edit form with the task's revision, then shows the reloaded task and leaves edit mode. */
internal fun saveEdit(
    scope: CoroutineScope,
    detail: MutableState<CrmApi.TaskDetail?>,
    editTitle: MutableState<String>,
    editDueDate: MutableState<String>,
    editProblem: MutableState<String>,
    editNextAction: MutableState<String>,
    editResult: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    info: MutableState<String?>,
    api: CrmApi,
    taskId: String,
    editFiles: MutableState<List<SelectedTaskFile>>,
    editing: MutableState<Boolean>,
    onUnauthorized: () -> Unit,
) {
    val record = detail.value ?: return
    scope.runTaskWork(busy, error, info, onUnauthorized, "保存失败") {
        val extra = JSONObject().put("title", editTitle.value.trim()).put("due_date", editDueDate.value.trim())
            .put("problem", editProblem.value.trim()).put("next_action", editNextAction.value.trim()).put("result", editResult.value.trim())
        withContext(Dispatchers.IO) { saveEditRequest(record.revision, api, taskId, extra, editFiles) }
        detail.value = withContext(Dispatchers.IO) { reloadTaskAfterSave(api, taskId) }
        // These lines run only after the save and the reload both succeed; on failure the picked
        // files and edit mode stay.
        editFiles.value = emptyList()
        editing.value = false
        info.value = "任务已修改"
    }
}
