package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

/**
 * Only the first ten matches are kept, and the query text is passed unchanged, even when empty.
 */
private fun searchCustomers(
    api: CrmApi,
    customerQuery: MutableState<String>
): List<CrmApi.Customer> = api.listCustomers(
    customerQuery.value
).take(10)
