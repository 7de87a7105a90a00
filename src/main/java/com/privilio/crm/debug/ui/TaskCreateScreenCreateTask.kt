package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.data.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the request from the current form state; every text field except the idempotency key is
 * trimmed.
 */
private suspend fun createTaskFromForm(
    customer: CrmApi.Customer?,
    assignee: CrmApi.AssignableUser?,
    api: CrmApi,
    problemState: MutableState<String>,
    acceptanceRequiredState: MutableState<Boolean>,
    acceptanceCriteriaState: MutableState<String>,
    nextActionState: MutableState<String>,
    dueDateState: MutableState<String>,
    filesState: MutableState<List<SelectedTaskFile>>,
    idempotencyKeyState: MutableState<String>,
): CrmApi.Task {
    // The title is derived from the problem text: whitespace collapsed to single spaces,
    // cut to 59 characters plus an ellipsis when longer than 60.
    val problemLabel = problemState.value.trim().replace(Regex("\\s+"), " ")
    // For example, a 75-character label becomes 59 characters plus "…", 60 in total.
    val title = if (problemLabel.length > 60) problemLabel.take(59) + "…" else problemLabel
    // A null assignee throws here; uploads run first, so a failed upload stops creation.
    return api.createTask(
        title = title,
        customerId = customer?.id,
        assignedTo = assignee!!.id,
        problem = problemState.value.trim(),
        nextAction = nextActionState.value.trim(),
        dueDate = dueDateState.value.trim(),
        attachments = filesState.value.map { it.upload() },
        idempotencyKey = idempotencyKeyState.value,
        acceptanceRequired = acceptanceRequiredState.value,
        acceptanceCriteria = acceptanceCriteriaState.value.trim(),
    )
}

/**
 * Creates the task from the form. On success the draft is dropped, the form is cleared with a new
 * idempotency key, and onDone opens the new task; on failure the key is kept, so a retry of the
 * same form is answered with the first result rather than creating a second task.
 */
internal fun submit(
    scope: CoroutineScope,
    selectedCustomer: MutableState<CrmApi.Customer?>,
    selectedAssignee: MutableState<CrmApi.AssignableUser?>,
    voiceCustomerUnresolved: MutableState<Boolean>,
    acceptanceRequired: MutableState<Boolean>,
    acceptanceCriteria: MutableState<String>,
    problem: MutableState<String>,
    dueDate: MutableState<String>,
    nextAction: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    onDone: (String) -> Unit,
    api: CrmApi,
    files: MutableState<List<SelectedTaskFile>>,
    idempotencyKey: MutableState<String>,
    submitted: MutableState<Boolean>,
    draftAccount: MutableState<String?>,
    tokenStore: TokenStore,
    title: MutableState<String>,
    customerQuery: MutableState<String>,
    customerResults: MutableState<List<CrmApi.Customer>>,
    assigneeExpanded: MutableState<Boolean>,
    onUnauthorized: () -> Unit,
) {
    if (selectedAssignee.value == null) { error.value = "请选择负责人"; return }
    // A customer heard in the voice input but not matched must be picked or cleared first.
    if (voiceCustomerUnresolved.value && selectedCustomer.value == null) { error.value = "语音提到的客户未确认，请搜索选择或清空客户"; return }
    loading.value = true
    error.value = null
    scope.launch {
        try {
            val task = withContext(Dispatchers.IO) {
                createTaskFromForm(selectedCustomer.value, selectedAssignee.value, api, problem, acceptanceRequired, acceptanceCriteria, nextAction, dueDate, files, idempotencyKey)
            }
            submitted.value = true
            draftAccount.value?.let { tokenStore.saveTaskDraft(it, null) }
            idempotencyKey.value = IdempotencyKeyGenerator()
            listOf(problem, dueDate, nextAction, acceptanceCriteria, title, customerQuery).forEach { it.value = "" }
            selectedCustomer.value = null
            selectedAssignee.value = null
            voiceCustomerUnresolved.value = false
            acceptanceRequired.value = false
            customerResults.value = emptyList()
            assigneeExpanded.value = false
            files.value = emptyList()
            onDone(task.id)
        } catch (e: Exception) {
            handleError(onUnauthorized, error, e, "创建任务失败")
        } finally {
            loading.value = false
        }
    }
}
