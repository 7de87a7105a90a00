package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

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
