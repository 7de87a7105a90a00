/*
 * Stores edited rich text in shared Compose state, but only up to a length cap.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class RichTextChangeHandler(
    private val richTextState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Edits longer than 100,000 characters are dropped whole, leaving the previous text in
        // place.
        if (value.length <= 100_000) {
            richTextState.value = value
        }
    }
}
