/*
 * Each invocation creates a new, separate Compose string state that starts as an empty string.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BusinessCreateScreenEvidenceState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
