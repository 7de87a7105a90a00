/*
 * Wraps the search function as a no-argument callback, such as a button handler. It forwards the
 * coroutine scope, busy and error states, API, query, result list and unauthorized callback that
 * were captured at construction. Every invocation passes the same state objects, so each search
 * reads and writes the caller's shared states.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope

internal class CustomerSearchAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val api: CrmApi,
    private val customerQuery: MutableState<String>,
    private val customers: MutableState<List<CrmApi.Customer>>,
    private val onUnauthorized: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        search(
            scope = scope,
            busy = busy,
            error = error,
            api = api,
            customerQuery = customerQuery,
            customers = customers,
            onUnauthorized = onUnauthorized,
        )
    }
}
