/*
 * Each invocation creates a new Compose string state whose default quantity text is 1.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BusinessCreateScreenQuantityState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("1")
}
