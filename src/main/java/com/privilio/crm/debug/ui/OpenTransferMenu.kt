/*
 * Click handler that shows the transfer menu by setting its shared open flag.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class OpenTransferMenu(private val transferMenuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        transferMenuOpen.value = true
    }
}
