/*
 * Holds every input field, selection, status flag, store and callback that task creation needs,
 * packed into one object that can be passed as a no-argument click handler. Calling it runs no
 * logic of its own. It forwards each held value by name to the package-level submit function.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.data.TokenStore

import kotlinx.coroutines.CoroutineScope

/**
 * Because invoke uses named arguments, the order of these constructor parameters can change
 * without affecting the call. Each MutableState should be the same holder the screen reads, so
 * that anything submit writes, such as error, loading or submitted, shows up in the UI.
 */
internal class TaskCreateScreenSubmitAction(
    private val scope: CoroutineScope,
    private val selectedCustomer: MutableState<CrmApi.Customer?>,
    private val selectedAssignee: MutableState<CrmApi.AssignableUser?>,
    private val voiceCustomerUnresolved: MutableState<Boolean>,
    private val acceptanceRequired: MutableState<Boolean>,
    private val acceptanceCriteria: MutableState<String>,
    private val problem: MutableState<String>,
    private val dueDate: MutableState<String>,
    private val nextAction: MutableState<String>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val onDone: (String) -> Unit,
    private val api: CrmApi,
    private val files: MutableState<List<SelectedTaskFile>>,
    private val idempotencyKey: MutableState<String>,
    private val submitted: MutableState<Boolean>,
    private val draftAccount: MutableState<String?>,
    private val tokenStore: TokenStore,
    private val title: MutableState<String>,
    private val customerQuery: MutableState<String>,
    private val customerResults: MutableState<List<CrmApi.Customer>>,
    private val assigneeExpanded: MutableState<Boolean>,
    private val onUnauthorized: () -> Unit,
) : () -> Unit {
    /**
     * Passing the MutableState holders instead of their values lets submit read the field values
     * as they are at click time, not as they were when this object was built.
     */
    override fun invoke() = submit(
        scope = scope,
        selectedCustomer = selectedCustomer,
        selectedAssignee = selectedAssignee,
        voiceCustomerUnresolved = voiceCustomerUnresolved,
        acceptanceRequired = acceptanceRequired,
        acceptanceCriteria = acceptanceCriteria,
        problem = problem,
        dueDate = dueDate,
        nextAction = nextAction,
        error = error,
        loading = loading,
        onDone = onDone,
        api = api,
        files = files,
        idempotencyKey = idempotencyKey,
        submitted = submitted,
        draftAccount = draftAccount,
        tokenStore = tokenStore,
        title = title,
        customerQuery = customerQuery,
        customerResults = customerResults,
        assigneeExpanded = assigneeExpanded,
        onUnauthorized = onUnauthorized,
    )
}
