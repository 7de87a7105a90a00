/*
 * Callback that submits a task transfer by handing its coroutine scope and all of the panel's
 * shared state to the transferTask extension on that scope.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope

internal class TransferSubmitAction(
    private val scope: CoroutineScope,
    private val detail: MutableState<CrmApi.TaskDetail?>,
    private val transferAssignee: MutableState<CrmApi.AssignableUser?>,
    private val transferReason: MutableState<String>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val info: MutableState<String?>,
    private val api: CrmApi,
    private val taskId: String,
    private val transferOpen: MutableState<Boolean>,
    private val onUnauthorized: () -> Unit,
) : () -> Unit {
    /**
     * The state holders themselves are passed rather than their current values, so anything
     * transferTask reads or writes goes through the same shared state the panel uses.
     */
    override fun invoke() {
        scope.transferTask(
            detail = detail,
            transferAssignee = transferAssignee,
            transferReason = transferReason,
            error = error,
            busy = busy,
            info = info,
            api = api,
            taskId = taskId,
            transferOpen = transferOpen,
            onUnauthorized = onUnauthorized,
        )
    }
}
