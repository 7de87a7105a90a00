/*
 * Creates a plan from the form's current field values on the IO dispatcher, loads it back by the
 * id the API returns, and passes it to adoptPlan with the selection and detail states. It then
 * refetches the current list page.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PlansScreenCreate(
    private val api: CrmApi,
    private val monthly: MutableState<Boolean>,
    private val start: MutableState<String>,
    private val end: MutableState<String>,
    private val title: MutableState<String>,
    private val carryFrom: MutableState<String?>,
    private val selected: MutableState<CrmApi.Plan?>,
    private val summary: MutableState<String>,
    private val focus: MutableState<String>,
    private val items: MutableState<List<CrmApi.PlanItem>>,
    private val page: MutableState<Int>,
    private val result: MutableState<CrmApi.PlanPage?>,
    private val creating: MutableState<Boolean>,
) {
    suspend fun create() {
        val id = withContext(Dispatchers.IO) {
            // The period type is "monthly" when monthly is true and "weekly" otherwise; carryFrom
            // may be null.
            api.createPlan(
                periodType = if (monthly.value) "monthly" else "weekly",
                start = start.value,
                end = end.value,
                title = title.value,
                fromPlan = carryFrom.value,
            )
        }
        val plan = withContext(Dispatchers.IO) { api.getPlan(id) }
        adoptPlan(selected, summary, focus, items, plan)
        result.value = withContext(Dispatchers.IO) { api.listPlans(page.value) }
        // This line runs only if every call above succeeds; a thrown exception leaves creating
        // true.
        creating.value = false
    }
}
