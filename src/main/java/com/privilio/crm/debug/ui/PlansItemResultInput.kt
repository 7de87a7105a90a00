/*
 * Stores the typed item result, cutting anything past 2000 characters instead of rejecting it.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

private class PlansItemResultInput(private val itemResult: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        itemResult.value = value.take(2000)
    }
}
