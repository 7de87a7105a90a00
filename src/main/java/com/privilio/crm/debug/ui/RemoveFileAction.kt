/*
 * Removes the file at the fixed index by assigning a new filtered list. An out-of-range index
 * leaves every file in place.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class RemoveFileAction(
    private val files: MutableState<List<SelectedTaskFile>>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        files.value = files.value.filterIndexed { fileIndex, _ -> fileIndex != index }
    }
}
