/*
 * Finds customers for the typed query and tries alternate keys only when the direct search returns
 * nothing.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

private suspend fun searchCustomers(api: CrmApi, query: MutableState<String>): List<CrmApi.Customer> {
    val primary = api.listCustomerPage(
        query.value.trim(), 1, true, false
    ).items
    if (primary.isNotEmpty()) return primary
    // Each alternate key costs one page-1 request; all results are merged, then duplicates by id
    // are dropped.
    val fallback = voiceCustomerFallbackQueries(query.value.trim()).flatMap { key ->
        api.listCustomerPage(
            key, 1, true, false
        ).items
    }
    return fallback.distinctBy { it.id }
}
