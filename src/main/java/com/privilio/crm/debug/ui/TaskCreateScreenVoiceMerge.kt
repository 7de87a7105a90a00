/*
 * Applies a voice result to the task form. It merges the spoken text into the problem, then sets
 * the assignee, the due date and, when a customer was spoken, the customer fields. A merge longer
 * than 2000 characters only sets an error and changes nothing else.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

import kotlin.collections.listOf

internal class TaskCreateScreenVoiceMerge(
    private val problemState: androidx.compose.runtime.MutableState<String>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val selectedAssigneeState: androidx.compose.runtime.MutableState<CrmApi.AssignableUser?>,
    private val dueDateState: androidx.compose.runtime.MutableState<String>,
    private val selectedCustomerState: androidx.compose.runtime.MutableState<CrmApi.Customer?>,
    private val voiceCustomerUnresolvedState: androidx.compose.runtime.MutableState<Boolean>,
    private val customerQueryState: androidx.compose.runtime.MutableState<String>,
) : (String, CrmApi.AssignableUser?, String?, CrmApi.Customer?, String?) -> Unit {
    override fun invoke(
        spoken: String,
        user: CrmApi.AssignableUser?,
        dueDateIso: String?,
        customer: CrmApi.Customer?,
        customerSpoken: String?,
    ) {
        // Spoken text is appended to the existing problem unless it merely repeats it.
        val existing = problemState.value.trim()
        val spokenTrimmed = spoken.trim()
        // The trimmed texts are compared, so "abc " spoken over "abc" keeps the problem unchanged.
        // Otherwise both are trimmed, blanks are dropped and the rest are joined by a newline, so
        // "a" plus "b" gives "a\nb".
        val merged = if (existing == spokenTrimmed) {
            problemState.value
        } else {
            listOf(problemState.value.trim(), spoken.trim())
                .filter { it.isNotBlank() }
                .joinToString(separator = "\n")
        }

        if (merged.length > 2000) {
            errorState.value = "合并后的任务内容超过2000字，未填入，请缩短原内容后重试"
            return
        }

        problemState.value = merged

        // Both values are overwritten even when null, so a result without them clears any earlier
        // choice.
        selectedAssigneeState.value = user
        dueDateState.value = dueDateIso.orEmpty()
        // If the spoken name has no match, it stays in the query and is flagged as unresolved.
        if (!customerSpoken.isNullOrEmpty()) {
            selectedCustomerState.value = customer
            voiceCustomerUnresolvedState.value = customer == null
            customerQueryState.value = customer?.name ?: customerSpoken
        }
        errorState.value = null
    }
}
