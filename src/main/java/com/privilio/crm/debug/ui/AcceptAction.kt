/*
 * Wraps the task-accept action as a no-argument function object that a caller can hand to a click
 * handler. Each call passes every captured state holder, the API client, the task id, the
 * unauthorized callback and the literal "accept" to runAction.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope

internal class AcceptAction(
    private val scope: CoroutineScope,
    private val detail: MutableState<CrmApi.TaskDetail?>,
    private val error: MutableState<String?>,
    private val resultText: MutableState<String>,
    private val reportSummary: MutableState<String>,
    private val reportNext: MutableState<String>,
    private val reportProgress: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val info: MutableState<String?>,
    private val draft: PersistentDraft,
    private val api: CrmApi,
    private val taskId: String,
    private val files: MutableState<List<SelectedTaskFile>>,
    private val reportRisks: MutableState<String>,
    private val onUnauthorized: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional, so their order must match runAction's parameter list. The
        // trailing string is the only argument that names this action.
        runAction(
            scope,
            detail,
            error,
            resultText,
            reportSummary,
            reportNext,
            reportProgress,
            busy,
            info,
            draft,
            api,
            taskId,
            files,
            reportRisks,
            onUnauthorized,
            "accept",
        )
    }
}
