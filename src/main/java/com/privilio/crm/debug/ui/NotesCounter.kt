/*
 * Shows how much of the notes length cap is used, recomposing as the shared notes state changes.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NotesCounter(
    private val notesState: MutableState<String>,
) {
    @Composable
    fun Content() {
        // Matches the limit NotesChangeHandler enforces, so 42 characters shows "42 / 100000".
        Text("${notesState.value.length} / 100000")
    }
}
