/*
 * Text-change callback that rejects edits longer than 1000 characters, leaving the criteria
 * unchanged.
 */
package com.privilio.crm.debug.ui

internal class TaskCreateScreenCriteriaInput(
    private val acceptanceCriteriaState: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.length <= 1000) acceptanceCriteriaState.value = value
    }
}
