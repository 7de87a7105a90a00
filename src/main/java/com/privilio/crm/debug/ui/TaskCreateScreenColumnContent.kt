/*
 * Renders the error line and submit button of the task-create form from state holders passed in by
 * the caller. The holders are kept as MutableState references, so reading their values inside
 * invoke ties recomposition to them. The same references are handed to
 * TaskCreateScreenSubmitAction, so its writes show up in this view. The button's enabled flag and
 * label are recomputed from those values on every recomposition.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.data.TokenStore

import kotlinx.coroutines.CoroutineScope

/**
 * Stores references only: none of the holders is created or reset here, so their lifetimes and
 * initial values are decided by whoever constructs this class.
 */
internal class TaskCreateScreenColumnContent(
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val loadingFilesState: androidx.compose.runtime.MutableState<Boolean>,
    private val draftReadyState: androidx.compose.runtime.MutableState<Boolean>,
    private val problemState: androidx.compose.runtime.MutableState<String>,
    private val scope: CoroutineScope,
    private val selectedCustomerState: androidx.compose.runtime.MutableState<CrmApi.Customer?>,
    private val selectedAssigneeState: androidx.compose.runtime.MutableState<CrmApi.AssignableUser?>,
    private val voiceCustomerUnresolvedState: androidx.compose.runtime.MutableState<Boolean>,
    private val acceptanceRequiredState: androidx.compose.runtime.MutableState<Boolean>,
    private val acceptanceCriteriaState: androidx.compose.runtime.MutableState<String>,
    private val dueDateState: androidx.compose.runtime.MutableState<String>,
    private val nextActionState: androidx.compose.runtime.MutableState<String>,
    private val onDone: (String) -> Unit,
    private val api: CrmApi,
    private val filesState: androidx.compose.runtime.MutableState<List<SelectedTaskFile>>,
    private val idempotencyKeyState: androidx.compose.runtime.MutableState<String>,
    private val submittedState: androidx.compose.runtime.MutableState<Boolean>,
    private val draftAccountState: androidx.compose.runtime.MutableState<String?>,
    private val tokenStore: TokenStore,
    private val titleState: androidx.compose.runtime.MutableState<String>,
    private val customerQueryState: androidx.compose.runtime.MutableState<String>,
    private val customerResultsState: androidx.compose.runtime.MutableState<List<CrmApi.Customer>>,
    private val assigneeExpandedState: androidx.compose.runtime.MutableState<Boolean>,
    private val onUnauthorized: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Fills the width with 16dp padding and stacks its children from the top-left corner.
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Copied to a local so the null check can smart-cast it; a MutableState property
            // cannot be smart-cast between the check and the read.
            val error = errorState.value
            // A null error renders nothing, which leaves the button first in the column.
            if (error != null) {
                Text(text = "错误：$error", color = MaterialTheme.colorScheme.error)
            }

            // Submitting needs a prepared draft, a non-blank problem and no pending loads.
            val canSubmit =
                !loadingState.value &&
                    !loadingFilesState.value &&
                    draftReadyState.value &&
                    problemState.value.isNotBlank()
            // A new TaskCreateScreenSubmitAction is built on each recomposition and receives the
            // holders themselves, not their current values; errorState and loadingState go in
            // under the names error and loading. While canSubmit is false the button is disabled
            // and ignores clicks. For example, with no loads pending and the draft ready, a
            // problem of only spaces fails isNotBlank, so the button stays off.
            Button(
                onClick = TaskCreateScreenSubmitAction(
                    scope = scope,
                    selectedCustomer = selectedCustomerState,
                    selectedAssignee = selectedAssigneeState,
                    voiceCustomerUnresolved = voiceCustomerUnresolvedState,
                    acceptanceRequired = acceptanceRequiredState,
                    acceptanceCriteria = acceptanceCriteriaState,
                    problem = problemState,
                    dueDate = dueDateState,
                    nextAction = nextActionState,
                    error = errorState,
                    loading = loadingState,
                    onDone = onDone,
                    api = api,
                    files = filesState,
                    idempotencyKey = idempotencyKeyState,
                    submitted = submittedState,
                    draftAccount = draftAccountState,
                    tokenStore = tokenStore,
                    title = titleState,
                    customerQuery = customerQueryState,
                    customerResults = customerResultsState,
                    assigneeExpanded = assigneeExpandedState,
                    onUnauthorized = onUnauthorized,
                ),
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit,
            ) {
                // The label object gets the loading holder and is invoked with the button's
                // RowScope as its receiver.
                TaskCreateScreenButtonLabel(loadingState)(this)
            }
        }
    }
}
