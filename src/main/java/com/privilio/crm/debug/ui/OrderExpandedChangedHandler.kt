/*
 * Copies whatever expanded flag it receives into orderExpandedState, so both opening and closing
 * go through this one write.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class OrderExpandedChangedHandler(private val orderExpandedState: MutableState<Boolean>) :
    (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        orderExpandedState.value = expanded
    }
}
