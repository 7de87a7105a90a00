/*
 * Stores each new unit text in unitState exactly as given, without trimming or checks.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class UnitChangedHandler(private val unitState: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(value: String) {
        unitState.value = value
    }
}
