/*
 * Writes each edited value into focus, keeping only its first 3000 characters.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class FocusChange(
    private val focus: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        focus.value = value.take(3000)
    }
}
