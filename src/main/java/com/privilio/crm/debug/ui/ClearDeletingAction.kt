/*
 * Invoking it sets the shared deleting state to null, clearing the pending item.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class ClearDeletingAction(
    private val deleting: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = null
    }
}
