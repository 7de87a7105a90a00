/*
 * Drops text edits that would push the shared content past its length limit.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

private class ContentInputHandler(private val content: MutableState<String>) : (String) -> Unit {
    override operator fun invoke(value: String) {
        // Longer input is ignored and the previous text stays; exactly 2000 characters is
        // accepted.
        if (value.length <= 2000) {
            content.value = value
        }
    }
}
