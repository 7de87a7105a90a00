/*
 * Fetches a customer's attachment list by delegating straight to CrmApi.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

private suspend fun loadCustomerAttachments(api: CrmApi, customerId: String) = api.listCustomerAttachments(customerId)
