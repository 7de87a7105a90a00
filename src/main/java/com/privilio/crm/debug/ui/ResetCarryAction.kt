/*
 * A click handler that clears the carried-over value and sets the creating flag.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/** Handler: clear carry + creating=true. */
internal class ResetCarryAction(
    private val carryFrom: MutableState<String?>,
    private val creating: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Both writes happen in the same call, so creating always begins with no carried value.
        carryFrom.value = null
        creating.value = true
    }
}
