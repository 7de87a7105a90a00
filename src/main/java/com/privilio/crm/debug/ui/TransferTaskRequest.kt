/*
 * Reassigns a task. transferTask checks that a task is loaded, an assignee is chosen and a reason
 * is given. It then runs transferTaskRequest on the IO dispatcher, which sends an "assign" work
 * action carrying the new assignee id and the trimmed reason. Finally it reloads the task and sets
 * transferOpen to false.
 */
package com.privilio.crm.debug.ui
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import org.json.JSONObject

internal suspend fun transferTaskRequest(
    api: CrmApi,
    taskId: String,
    revision: Int?,
    extra: JSONObject,
    transferReason: MutableState<String>,
): JSONObject =
    api.workAction("tasks", taskId, "assign", revision!!, transferReason.value.trim(), extra)

/** Hands the task to the chosen assignee with the given reason, then shows the reloaded task. */
internal fun CoroutineScope.transferTask(
    detail: MutableState<CrmApi.TaskDetail?>,
    transferAssignee: MutableState<CrmApi.AssignableUser?>,
    transferReason: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    info: MutableState<String?>,
    api: CrmApi,
    taskId: String,
    transferOpen: MutableState<Boolean>,
    onUnauthorized: () -> Unit,
) {
    val assigned = transferAssignee.value
    // With no task loaded it returns before validating, so no error is shown.
    val record = detail.value ?: return
    // Checks run in order: with no assignee and a blank reason, only the assignee error appears.
    when {
        assigned == null -> error.value = "请选要转交的负责人"
        transferReason.value.isBlank() -> error.value = "请填写原因"
        // Busy disables every control here until the request ends, which blocks a second submit.
        else -> runTaskWork(busy, error, info, onUnauthorized, "转交失败") {
            withContext(Dispatchers.IO) {
                transferTaskRequest(api, taskId, record.revision, JSONObject().put("assigned_to", assigned.id), transferReason)
            }
            detail.value = withContext(Dispatchers.IO) { reloadTaskAfterTransfer(api, taskId) }
            info.value = "已转交给 ${assigned.name}"
            // transferOpen stays true if the transfer or the reload throws.
            transferOpen.value = false
        }
    }
}
