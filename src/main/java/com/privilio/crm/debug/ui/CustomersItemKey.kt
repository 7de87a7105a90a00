/*
 * Turns a per-customer key function into an index-based key lookup over items, so each position's
 * key follows its customer.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

internal class CustomersItemKey(
    private val key: (CrmApi.Customer) -> Any,
    private val items: List<CrmApi.Customer>,
): (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
