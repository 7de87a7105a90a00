/*
 * Wraps a review action as a no-argument callback that forwards the captured plan, list and status
 * state to applyPlanAction with the chosen action string.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope

private class PlansApplyReviewAction(
    private val action: String,
    private val reviewNote: MutableState<String>,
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
        // The review note is read when the callback runs, not when it is built, so the latest
        // typed text is sent; the other states go over as holders, not values.
        applyPlanAction(selected, summary, focus, items, error, api, message, page, result, reviewing, busy, scope, onUnauthorized, action, reviewNote.value)
    }
}
