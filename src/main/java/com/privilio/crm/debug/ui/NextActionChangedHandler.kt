package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * Longer input is cut, not rejected: pasting 600 characters stores only the first 500.
 */
internal class NextActionChangedHandler(private val nextActionState: MutableState<String>) :
    (String) -> Unit {
    // Keeps at most the first 500 characters of the input.
    override fun invoke(value: String) {
        nextActionState.value = value.take(500)
    }
}
