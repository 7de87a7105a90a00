/*
 * Stores the typed due-date text unchanged, without parsing it as a date.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

private class PlansItemDueInput(private val itemDue: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        itemDue.value = value
    }
}
