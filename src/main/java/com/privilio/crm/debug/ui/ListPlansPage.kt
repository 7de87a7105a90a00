/*
 * Loads one page of plans, reading the page number from the shared state when called.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

private suspend fun listPlansPage(api: CrmApi, page: MutableState<Int>): CrmApi.PlanPage = api.listPlans(page.value)
