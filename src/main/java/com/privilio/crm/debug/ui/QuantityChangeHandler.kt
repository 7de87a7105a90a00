/*
 * Stores quantity as the raw typed string. Nothing here checks that it is numeric.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class QuantityChangeHandler(
    private val quantity: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        quantity.value = value
    }
}
