/*
 * Turns a create request into a background save. SubmitHandler only holds the form's states and
 * dependencies and passes them all to submit when invoked. submit checks the forecast for
 * opportunities and builds the request body from the current state values before it launches a
 * coroutine in scope. That coroutine marks the form busy, runs BusinessCreateRecord on the IO
 * dispatcher, clears the draft and reports the new id on success, and hands failures to
 * failBusinessCreate.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SubmitHandler(
    private val scope: CoroutineScope,
    private val kind: String,
    private val forecast: OpportunityFields,
    private val draft: PersistentDraft,
    private val onDone: (String) -> Unit,
    private val forecastEnabledState: MutableState<Boolean>,
    private val titleState: MutableState<String>,
    private val customerState: MutableState<CrmApi.Customer?>,
    private val orderState: MutableState<CrmApi.WorkItem?>,
    private val orderLineState: MutableState<Pair<String, String>?>,
    private val assigneeState: MutableState<CrmApi.AssignableUser?>,
    private val serviceTimeState: MutableState<String>,
    private val problemState: MutableState<String>,
    private val evidenceState: MutableState<String>,
    private val dueDateState: MutableState<String>,
    private val productState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val nextActionState: MutableState<String>,
    private val quantityState: MutableState<String>,
    private val unitState: MutableState<String>,
    private val handlingState: MutableState<String>,
    private val api: CrmApi,
    private val keyState: MutableState<String>,
    private val filesState: MutableState<List<SelectedTaskFile>>,
    private val onUnauthorized: () -> Unit,
) : () -> Unit {
    /**
     * Arguments must stay in the same order as submit's parameters, because many neighbouring
     * parameters share the type MutableState<String> and a swap would still compile.
     */
    override fun invoke() = submit(
        scope,
        kind,
        forecast,
        draft,
        onDone,
        forecastEnabledState,
        titleState,
        customerState,
        orderState,
        orderLineState,
        assigneeState,
        serviceTimeState,
        problemState,
        evidenceState,
        dueDateState,
        productState,
        errorState,
        busyState,
        nextActionState,
        quantityState,
        unitState,
        handlingState,
        api,
        keyState,
        filesState,
        onUnauthorized,
    )
}

private fun submit(
    scope: CoroutineScope,
    kind: String,
    forecast: OpportunityFields,
    draft: PersistentDraft,
    onDone: (String) -> Unit,
    forecastEnabledState: MutableState<Boolean>,
    titleState: MutableState<String>,
    customerState: MutableState<CrmApi.Customer?>,
    orderState: MutableState<CrmApi.WorkItem?>,
    orderLineState: MutableState<Pair<String, String>?>,
    assigneeState: MutableState<CrmApi.AssignableUser?>,
    serviceTimeState: MutableState<String>,
    problemState: MutableState<String>,
    evidenceState: MutableState<String>,
    dueDateState: MutableState<String>,
    productState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
    nextActionState: MutableState<String>,
    quantityState: MutableState<String>,
    unitState: MutableState<String>,
    handlingState: MutableState<String>,
    api: CrmApi,
    keyState: MutableState<String>,
    filesState: MutableState<List<SelectedTaskFile>>,
    onUnauthorized: () -> Unit,
) {
    // The forecast is checked only when it is filled in.
    if (kind == "opportunities" && forecastEnabledState.value) forecast.validate()?.let { errorState.value = it; return }
    // The body is built before launching, so it holds the field values as they were at submission
    // and not whatever they hold when the coroutine runs.
    val body = businessCreateBody(kind, forecast, forecastEnabledState, titleState, customerState, orderState, orderLineState, assigneeState, serviceTimeState,
        problemState, evidenceState, dueDateState, productState, nextActionState, quantityState, unitState, handlingState)
    scope.launch {
        busyState.value = true
        // Clears any message left by an earlier failed attempt or by the forecast check before the
        // new attempt starts.
        errorState.value = ""
        try {
            // Only the record creation runs on the IO dispatcher, while the state writes before
            // and after it stay in the scope's own context.
            val created = withContext(Dispatchers.IO) { BusinessCreateRecord(api, kind, body, keyState, filesState)() }
            // The draft is cleared only after creation succeeds, so a failed save keeps the user's
            // input for another try.
            draft.clear()
            onDone(created.id)
        } catch (e: Exception) {
            failBusinessCreate(onUnauthorized, errorState, e)
        } finally {
            // Runs on success and failure alike, so the busy flag cannot stay set after an
            // exception.
            busyState.value = false
        }
    }
}
