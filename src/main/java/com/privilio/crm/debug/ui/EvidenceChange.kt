/*
 * Callable object that stores each edited evidence text into the shared state.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

class EvidenceChange(val evidenceState: MutableState<String>) : Function1<String, Unit> {
    override operator fun invoke(value: String) {
        evidenceState.value = value
    }
}
