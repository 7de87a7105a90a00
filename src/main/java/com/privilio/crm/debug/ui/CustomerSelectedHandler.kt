/*
 * When invoked, stores the chosen customer in customerState and empties customersState, so the
 * candidate list is cleared as soon as a pick is made.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

internal class CustomerSelectedHandler(
    private val customer: CrmApi.Customer,
    private val customerState: MutableState<CrmApi.Customer?>,
    private val customersState: MutableState<List<CrmApi.Customer>>,
) : () -> Unit {
    override fun invoke() {
        customerState.value = customer
        customersState.value = emptyList()
    }
}
