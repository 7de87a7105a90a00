/*
 * Invoking it yields a separate Compose string state whose initial value is empty.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ProblemInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
