package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope

internal class PlansScreenCreateClick(
    private val scope: CoroutineScope,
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
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val onUnauthorized: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The MutableState holders are passed through, so the create step reads the field values
        // at the moment it runs, not at the moment this handler was built. Busy, error, message
        // and onUnauthorized go only to runPlanAction.
        runPlanAction(scope, busy, error, message, onUnauthorized) {
            PlansScreenCreate(
                api,
                monthly,
                start,
                end,
                title,
                carryFrom,
                selected,
                summary,
                focus,
                items,
                page,
                result,
                creating,
            ).create()
        }
    }
}
