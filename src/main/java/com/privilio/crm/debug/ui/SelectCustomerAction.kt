/*
 * Picking a customer result stores its id and name together, so the two stay consistent, and
 * empties the search query.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

private class SelectCustomerAction(private val customer: CrmApi.Customer,
                           private val customerId: MutableState<String>,
                           private val customerName: MutableState<String>,
                           private val query: MutableState<String>) : () -> Unit {
    override operator fun invoke() {
        customerId.value = customer.id
        customerName.value = customer.name
        // Resets the search text once a customer is chosen.
        query.value = ""
    }
}
