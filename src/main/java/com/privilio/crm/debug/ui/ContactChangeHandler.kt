/*
 * Takes each new text value and writes it into the contact state it was given.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class ContactChangeHandler(
    private val contact: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        contact.value = value
    }
}
