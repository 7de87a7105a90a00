/*
 * Callback that sets the edited title and drops, rather than truncates, any value longer than 160
 * characters.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class EditTitleSetter(
    private val editTitle: MutableState<String>) : (String) -> Unit {
                override fun invoke(value: String) {
                    if (value.length <= 160) editTitle.value = value
                }
            }
