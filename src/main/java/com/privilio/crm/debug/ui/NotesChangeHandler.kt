/*
 * Stores edited notes in shared Compose state, but only up to a length cap.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class NotesChangeHandler(
    private val notesState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Edits longer than 100,000 characters are dropped whole, so the field keeps its previous
        // text.
        if (value.length <= 100_000) {
            notesState.value = value
        }
    }
}
