package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * Only closes the menu; the selected order stays as it was.
 */
internal class OrderDropdownDismissHandler(private val orderExpandedState: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        orderExpandedState.value = false
    }
}
