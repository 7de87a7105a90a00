/*
 * Hides the dialog by setting its state to false when invoked.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class CloseDialogAction(private val dialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { setDialog(dialog, false) }
}
