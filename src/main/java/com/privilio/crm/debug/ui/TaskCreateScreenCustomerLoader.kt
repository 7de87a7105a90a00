/*
 * Fetches one customer by the id fixed at construction and returns only the customer field of the
 * API response.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope

private class TaskCreateScreenCustomerLoader(
    private val api: CrmApi,
    private val customerId: String,
) : suspend (CoroutineScope) -> CrmApi.Customer {
    override suspend fun invoke(scope: CoroutineScope): CrmApi.Customer = api.getCustomer(customerId).customer
}
