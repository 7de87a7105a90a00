/*
 * Maps a customer to its id, for use as a selector function.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

internal object CustomerIdSelector: (CrmApi.Customer) -> String {
    override fun invoke(customer: CrmApi.Customer): String = customer.id
}
