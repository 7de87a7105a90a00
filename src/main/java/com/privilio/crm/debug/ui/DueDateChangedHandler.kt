/*
 * Writes each new value into dueDateState exactly as given, with no trimming or validation.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class DueDateChangedHandler(private val dueDateState: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(value: String) {
        dueDateState.value = value
    }
}
