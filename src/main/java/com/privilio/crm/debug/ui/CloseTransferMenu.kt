/*
 * Click handler that hides the transfer menu by clearing its shared open flag.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class CloseTransferMenu(private val transferMenuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        transferMenuOpen.value = false
    }
}
