/*
 * Text-change callback that stores each new delivery date string unchanged in the shared state.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class SetDeliveryDateAction(private val state: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        state.value = value
    }
}
