/*
 * A callable singleton that hands out a Compose text state.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CustomerEditScreenRegionState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        // Each call builds a new state, so separate calls never share one.
        return mutableStateOf("")
    }
}
