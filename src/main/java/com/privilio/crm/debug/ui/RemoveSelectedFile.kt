/*
 * Removes one file from the selection list by its position.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class RemoveSelectedFile(private val files: MutableState<List<SelectedTaskFile>>, private val index: Int) :
    () -> Unit {
    override fun invoke() {
        // The index is fixed when the handler is built. An index outside the list removes nothing.
        files.value = files.value.filterIndexed { itemIndex, _ -> itemIndex != index }
    }
}
