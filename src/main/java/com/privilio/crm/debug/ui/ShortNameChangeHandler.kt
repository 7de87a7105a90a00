/*
 * Takes each new text value and writes it into the short-name state it was given.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class ShortNameChangeHandler(
    private val shortName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        shortName.value = value
    }
}
