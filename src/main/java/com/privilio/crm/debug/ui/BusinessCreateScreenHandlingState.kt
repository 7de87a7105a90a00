/*
 * Each invocation creates a new, separate Compose string state that starts with a preset,
 * non-empty handling label.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BusinessCreateScreenHandlingState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("现场处理")
}
