/*
 * Stores the typed review note, keeping only its first 2000 characters.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

private class PlansReviewNoteInput(private val reviewNote: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        reviewNote.value = value.take(2000)
    }
}
