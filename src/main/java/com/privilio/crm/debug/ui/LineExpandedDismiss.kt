/*
 * Callback that closes the line menu by setting its shared flag false.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

private class LineExpandedDismiss(private val lineExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        lineExpanded.value = false
    }
}
