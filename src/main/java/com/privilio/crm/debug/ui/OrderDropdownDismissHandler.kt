package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * Only closes the menu; orderState keeps whatever was selected before.
 */
internal class OrderDropdownDismissHandler(private val orderExpandedState: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        orderExpandedState.value = false
    }
}
