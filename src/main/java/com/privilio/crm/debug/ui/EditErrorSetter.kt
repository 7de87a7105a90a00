/*
 * Callback that writes a given error message into shared mutable state, replacing any earlier one.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

private class EditErrorSetter(
    private val error: MutableState<String?>) : (String) -> Unit {
                override fun invoke(message: String) {
                    error.value = message
                }
            }
