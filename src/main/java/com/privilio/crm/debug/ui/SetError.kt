/*
 * Callback that stores a message in a non-nullable string state.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

private class SetError(private val error: MutableState<String>) : (String) -> Unit {
    override fun invoke(message: String) {
        error.value = message
    }
}
