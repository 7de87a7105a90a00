/*
 * Turns a per-customer content-type function into the index-based lookup a lazy list expects,
 * resolving each position through items.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

internal class CustomersItemContentType(
    private val contentType: (CrmApi.Customer) -> Any?,
    private val items: List<CrmApi.Customer>,
): (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
