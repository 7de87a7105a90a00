/*
 * When invoked, clears the deleting state, then hands act a PersonalItemsDeleteAction for api and
 * item, plus the scope, callback and busy, error and serial states.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class DeleteItemAction(
    private val deleting: MutableState<JSONObject?>,
    private val api: CrmApi,
    private val item: JSONObject,
    private val scope: CoroutineScope,
    private val onUnauthorized: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val serial: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Cleared first, so it is already null even if act throws.
        deleting.value = null
        act(scope, onUnauthorized, busy, error, serial, PersonalItemsDeleteAction(api, item))
    }
}
