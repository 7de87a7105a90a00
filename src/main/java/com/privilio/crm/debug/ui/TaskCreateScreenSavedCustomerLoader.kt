/*
 * Loads the customer whose id was saved at construction and returns the customer field of the
 * API's getCustomer response.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope

internal class TaskCreateScreenSavedCustomerLoader(
    private val api: CrmApi,
    private val savedCustomer: String,
) : suspend (CoroutineScope) -> CrmApi.Customer {
    override suspend fun invoke(scope: CoroutineScope): CrmApi.Customer = api.getCustomer(savedCustomer).customer
}
