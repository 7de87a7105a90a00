/*
 * Fetches task customers matching the query state's current text, with surrounding whitespace
 * trimmed.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

private suspend fun searchCustomers(
    api: CrmApi,
    customerQuery: MutableState<String>,
): List<CrmApi.Customer> = api.listTaskCustomers(customerQuery.value.trim())
