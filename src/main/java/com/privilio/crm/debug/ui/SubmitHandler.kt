package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the submit inputs so the button can take a plain no-argument callback.
 */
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
    private val orderLineState: MutableState<Pair<String, String?>?>,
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
     * Forwards every captured value to submit, in constructor order. The state holders are passed
     * themselves, not their current values, so submit can read and write them. A new field must be
     * added to both the constructor and this call.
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
