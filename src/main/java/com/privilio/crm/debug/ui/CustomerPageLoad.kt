/*
 * Fetches one customer page for query q, reading the current page number from the shared Compose
 * state when called.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

internal fun loadCustomerPage(api: CrmApi, q: String, page: MutableState<Int>): CrmApi.CustomerPage = api.listCustomerPage(q, page.value)
