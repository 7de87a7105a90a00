/*
 * Copies every edited address string, unchanged and unchecked, into the shared Compose state that
 * the address field reads.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class AddressChangeHandler(
    private val addressState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        addressState.value = value
    }
}
