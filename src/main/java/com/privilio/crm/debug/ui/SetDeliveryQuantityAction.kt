/*
 * Stores the typed quantity text verbatim; no parsing or range check happens here.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class SetDeliveryQuantityAction(private val state: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        state.value = value
    }
}
