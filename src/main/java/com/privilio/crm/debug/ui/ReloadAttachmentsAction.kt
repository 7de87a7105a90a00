/*
 * Bundles the scope, state holders, API and customer id needed to refresh a customer's attachment
 * list into a no-argument callback that can be passed directly as a click handler.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

internal class ReloadAttachmentsAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val api: CrmApi,
    private val customerId: String,
    private val items: androidx.compose.runtime.MutableState<List<CrmApi.CustomerAttachment>>,
    private val onUnauthorized: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Forwards every captured value unchanged to reload.
        reload(scope, busy, error, api, customerId, items, onUnauthorized)
    }
}
