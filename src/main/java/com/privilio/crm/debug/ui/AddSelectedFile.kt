/*
 * Appends a chosen file to the shared selection list.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class AddSelectedFile(private val files: MutableState<List<SelectedTaskFile>>) :
    (SelectedTaskFile) -> Unit {
    override fun invoke(file: SelectedTaskFile) {
        // Assigns a new list rather than changing the old one. A file added twice appears twice.
        files.value = files.value + file
    }
}
