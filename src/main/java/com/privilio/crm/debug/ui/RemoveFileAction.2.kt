package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

private class RemoveFileAction(
    private val files: MutableState<List<SelectedTaskFile>>,
    private val index: Int
) : () -> Unit {

    override fun invoke() {
        // Assigns a new list to the state; an out-of-range index removes nothing.
        files.value = files.value.filterIndexed { idx, _ -> idx != index }
    }
}
