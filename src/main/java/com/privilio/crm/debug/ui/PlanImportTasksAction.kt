package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler that hands all plan screen state to applyPlanAction under the "import-tasks" key.
 */
internal class PlanImportTasksAction(
    private val selected: MutableState<CrmApi.Plan?>,
    private val summary: MutableState<String>,
    private val focus: MutableState<String>,
    private val items: MutableState<List<CrmApi.PlanItem>>,
    private val error: MutableState<String?>,
    private val api: CrmApi,
    private val message: MutableState<String?>,
    private val page: MutableState<Int>,
    private val result: MutableState<CrmApi.PlanPage?>,
    private val reviewing: MutableState<String?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val onUnauthorized: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The string key is the only thing telling applyPlanAction which action to run.
        applyPlanAction(selected, summary, focus, items, error, api, message, page, result, reviewing, busy, scope, onUnauthorized, "import-tasks")
    }
}
