/*
 * Fetches the plan page numbered by the page state's current value, suspending until the API
 * returns.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadPlanPage(api: CrmApi, page: MutableState<Int>): CrmApi.PlanPage = api.listPlans(page.value)
