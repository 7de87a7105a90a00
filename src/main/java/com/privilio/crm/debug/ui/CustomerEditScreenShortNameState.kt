/*
 * Supplies observable Compose string state through a callable singleton object.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CustomerEditScreenShortNameState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        // Invoking again returns a fresh state holder, not the earlier one.
        return mutableStateOf("")
    }
}
