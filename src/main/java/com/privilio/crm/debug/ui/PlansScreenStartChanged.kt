/*
 * Stores each edited start value as given, without parsing or validating it.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class PlansScreenStartChanged(
    private val start: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        start.value = value
    }
}
