/*
 * Loads the plan page whose number pageState holds at call time; it reads pageState and never
 * changes it.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

internal fun plansScreenRefreshListPage(
    api: CrmApi,
    pageState: MutableState<Int>,
): CrmApi.PlanPage {
    return api.listPlans(pageState.value)
}
