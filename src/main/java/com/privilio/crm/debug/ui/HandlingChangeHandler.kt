/*
 * Stores handling text capped at 40 characters. Longer input is truncated, not rejected.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class HandlingChangeHandler(
    private val handling: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        handling.value = value.take(40)
    }
}
