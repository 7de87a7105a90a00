/*
 * Creates a new Compose text state for the notes, starting empty, on each call.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object NotesStateInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> =
        mutableStateOf("")
}
