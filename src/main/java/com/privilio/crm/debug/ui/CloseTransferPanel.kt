/*
 * Callback that closes the transfer panel by setting its shared open flag to false.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class CloseTransferPanel(
    private val transferOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        transferOpen.value = false
    }
}
