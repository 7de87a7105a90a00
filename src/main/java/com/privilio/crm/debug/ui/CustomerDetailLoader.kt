/*
 * Fetches one customer's details and the signed-in user's info, returned together as a single
 * pair.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

internal class CustomerDetailLoader(
    private val api: CrmApi,
    private val customerId: String,
) {
    /**
     * The customer is requested first; if either call throws, no pair is returned.
     */
    fun load(): Pair<CrmApi.CustomerDetail, CrmApi.CurrentUser> =
        api.getCustomer(customerId) to api.currentUser()
}
