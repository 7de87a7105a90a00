/*
 * Process-wide Compose snapshot counter whose value changes on each check() call, so composables
 * reading serial recompose.
 */
package com.privilio.crm.debug.updates

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object UpdateRequest {
    var serial by mutableStateOf(0)

    fun check() {
        // Each call yields a new value, so readers always see a change.
        serial += 1
    }
}
