/*
 * A click handler that refreshes the plan list by calling `refreshPlanList` with the state holders
 * it was given. Because it is a `() -> Unit`, it can be passed as an `onClick` directly.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

/** Handler: refresh list. */
internal class RefreshPlansAction(
    private val api: CrmApi,
    private val page: MutableState<Int>,
    private val result: MutableState<CrmApi.PlanPage?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val onUnauthorized: () -> Unit,
) : () -> Unit {
    /**
     * All fields go to `refreshPlanList` in the order they were given.
     */
    override fun invoke() {
        refreshPlanList(api, page, result, scope, busy, error, message, onUnauthorized)
    }
}
