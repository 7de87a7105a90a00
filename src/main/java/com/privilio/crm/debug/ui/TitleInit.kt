/*
 * Produces a new Compose string state, starting empty, on every invocation.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object TitleInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
