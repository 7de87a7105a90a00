/*
 * Callback that appends a picked file to the shared list of edited files.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

private class AddEditFile(
    private val editFiles: MutableState<List<SelectedTaskFile>>) : (SelectedTaskFile) -> Unit {
                override fun invoke(file: SelectedTaskFile) {
                    // Assigning a new list is what lets observers of the state see the change;
                    // duplicates are kept.
                    editFiles.value = editFiles.value + file
                }
            }
