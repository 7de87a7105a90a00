/*
 * Fetches a customer's work items from the CRM API, using the kind of the currently selected
 * related tab.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

/**
 * The tab is read once per call, so a later tab change needs another call to refresh the list.
 */
internal suspend fun loadRawWork(
    api: CrmApi,
    customerId: String,
    relatedTab: MutableState<RelatedTab>,
): List<CrmApi.WorkItem> = api.listWork(
    relatedTab.value.kind,
    null,
    customerId,
    1,
)
