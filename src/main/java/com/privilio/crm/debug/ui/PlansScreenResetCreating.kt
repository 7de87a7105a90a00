/*
 * Clears the creating flag each time this no-argument callback is invoked.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class PlansScreenResetCreating(
    private val creating: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        creating.value = false
    }
}
