/*
 * Click handler for a customer search result. It stores the customer as the selection, empties the
 * result list and replaces the query text with the customer's name, so the field shows the chosen
 * customer.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

import kotlin.collections.emptyList

internal class TaskCreateScreenCustomerPick(
    private val customer: CrmApi.Customer,
    private val selectedCustomerState: androidx.compose.runtime.MutableState<CrmApi.Customer?>,
    private val customerResultsState: androidx.compose.runtime.MutableState<List<CrmApi.Customer>>,
    private val customerQueryState: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedCustomerState.value = customer
        customerResultsState.value = emptyList()
        customerQueryState.value = customer.name
    }
}
