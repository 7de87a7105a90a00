/*
 * Takes each new text value and writes it into the phone state it was given.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class PhoneChangeHandler(
    private val phone: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        phone.value = value
    }
}
