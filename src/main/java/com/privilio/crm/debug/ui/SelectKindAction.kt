/*
 * Click handler that sets the shared kind to its fixed key.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

private class SelectKindAction(private val key: String, private val kind: MutableState<String>) : () -> Unit {
    override operator fun invoke() {
        kind.value = key
    }
}
