/*
 * Callable object that writes each edited reason text into the shared state.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

class ReasonChange(val reasonState: MutableState<String>) : Function1<String, Unit> {
    override operator fun invoke(value: String) {
        reasonState.value = value
    }
}
