package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

private class TransferToggleSecond(
    private val transferOpen: MutableState<Boolean>,
    private val editing: MutableState<Boolean>,
) :
    () -> Unit {
    override fun invoke() {
        transferOpen.value = !transferOpen.value
        // Like TransferToggle, flips the transfer panel and always turns editing off.
        editing.value = false
    }
}
