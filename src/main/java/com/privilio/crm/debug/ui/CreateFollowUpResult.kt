/*
 * Reads the follow-up form's state holders, trims content, next action and due date, and passes
 * them with the idempotency key and an optional opportunity id to the API's follow-up creation
 * call. It returns that call's result.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

suspend fun createFollowUpResult(
    api: CrmApi,
    customerId: String,
    content: MutableState<String>,
    nextAction: MutableState<String>,
    dueDate: MutableState<String>,
    idemKey: MutableState<String>,
    opportunityEnabled: MutableState<Boolean>,
    opportunityId: MutableState<String>,
): CrmApi.FollowUpResult {
    val contentText = content.value.trim()
    val nextActionText = nextAction.value.trim()
    val dueDateText = dueDate.value.trim()
    // The idempotency key is passed untrimmed, exactly as held.
    val idem = idemKey.value
    // A blank opportunity id is sent as no opportunity
    val oppId = if (opportunityEnabled.value) {
        val value = opportunityId.value
        if (value.isBlank()) null else value
    } else {
        null
    }
    return api.createFollowUp(
        customerId = customerId,
        content = contentText,
        nextAction = nextActionText,
        dueDate = dueDateText,
        idempotencyKey = idem,
        opportunityId = oppId,
    )
}
