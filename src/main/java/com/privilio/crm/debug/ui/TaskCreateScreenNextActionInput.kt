/*
 * Text-change callback that rejects edits longer than 500 characters, leaving the next-action text
 * unchanged.
 */
package com.privilio.crm.debug.ui

internal class TaskCreateScreenNextActionInput(
    private val nextActionState: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.length <= 500) nextActionState.value = value
    }
}
