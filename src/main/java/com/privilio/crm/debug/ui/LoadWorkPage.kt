/*
 * Fetches one page of work items, reading the status filter and page number from Compose state
 * when called.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

private suspend fun loadWorkPage(
    api: CrmApi,
    kind: String,
    customerId: String,
    queryStatus: MutableState<String>,
    page: MutableState<Int>,
): CrmApi.WorkPage =
    api.listWorkPage(kind, queryStatus.value, customerId, page.value, 10)
