/*
 * Fetches the "opportunities" work page for a customer at the page number currently held in state.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

suspend fun loadOpportunityPage(
    api: CrmApi,
    customerId: String,
    opportunityPage: MutableState<Int>,
): CrmApi.WorkPage {
    return api.listWorkPage("opportunities", customerId = customerId, page = opportunityPage.value)
}
