/*
 * Stores each typed end value unchanged, with no length limit or check.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

private class PlansEndInput(private val end: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        end.value = value
    }
}
