/*
 * Boolean callback that writes each checked value straight into the shared acceptance-required
 * state.
 */
package com.privilio.crm.debug.ui

internal class TaskCreateScreenAcceptanceToggle(
    private val acceptanceRequiredState: androidx.compose.runtime.MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        acceptanceRequiredState.value = checked
    }
}
