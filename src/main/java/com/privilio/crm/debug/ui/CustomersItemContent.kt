/*
 * Renders the customer card for one lazy list position and, on click, passes that customer's id to
 * onOpen.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.privilio.crm.debug.data.CrmApi

internal class CustomersItemContent(
    private val items: List<CrmApi.Customer>,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or the lookup throws, so the list's item count must match
        // items.size.
        val c: CrmApi.Customer = items[index]
        CustomerCard(
            customer = c,
            onClick = { openCustomer(onOpen, c) },
        )
    }

    companion object {
        private fun openCustomer(onOpen: (String) -> Unit, customer: CrmApi.Customer) {
            onOpen(customer.id)
        }
    }
}
