/*
 * Looks up customers that match the current query on a background thread and puts the results into
 * the candidate list. It also drives the busy flag and the error message the screen shows.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the query at the moment of the call and keeps at most the first ten matches.
 */
private fun searchCustomers(
    api: CrmApi,
    customerQuery: MutableState<String>
): List<CrmApi.Customer> = api.listCustomers(
    customerQuery.value
).take(10)

/** Searches off the main thread; the matches replace the candidates. */
internal fun search(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    api: CrmApi,
    customerQuery: MutableState<String>,
    customers: MutableState<List<CrmApi.Customer>>,
    onUnauthorized: () -> Unit,
) {
    scope.launch {
        busy.value = true
        // Clears the previous error before each new attempt.
        error.value = ""
        try {
            customers.value = withContext(Dispatchers.IO) { searchCustomers(api, customerQuery) }
        } catch (e: Exception) {
            failBusinessCreate(onUnauthorized, error, e)
        } finally {
            // This runs on both success and failure, so the busy flag is reset after every search.
            busy.value = false
        }
    }
}
