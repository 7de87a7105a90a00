/*
 * Flips the transfer panel open or closed and turns editing off, even when the panel is closing.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class TransferToggle(
    private val transferOpen: MutableState<Boolean>,
    private val editing: MutableState<Boolean>,
) :
    () -> Unit {
    override fun invoke() {
        transferOpen.value = !transferOpen.value
        editing.value = false
    }
}
