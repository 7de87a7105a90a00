/*
 * Builds the new-task form and keeps it as a per-account draft. A first-composition effect loads
 * the current user and the assignable users off the main thread, derives the account key and
 * refills every field from that account's stored draft, fetching the saved customer by id. After
 * that, each recomposition turns the form into one JSON string, and an effect writes it back
 * whenever the text changes, as long as the draft has been applied and the task is not yet
 * submitted. Customer search, voice input, the assignee dropdown, the picker and the camera all
 * write into the shared state holders. Most of those holders are then handed to
 * TaskCreateScreenColumnContent, which renders the last part of the column.
 */
package com.privilio.crm.debug.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.data.TokenStore
import com.privilio.crm.debug.notifications.accountKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 新建任务：任务内容（可语音填入）、客户、负责人、下一步、期限、验收标准与现场附件；
 * 表单作为草稿存在 TokenStore（按服务器地址+用户 id 的 SHA-256 分账号），创建成功后打开新任务。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskCreateScreen(api: CrmApi, onSaved: (String) -> Unit, onBack: () -> Unit, onForceLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tokenStore = remember { TokenStore(context) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val loadingState = remember { mutableStateOf(false) }
    val loadingFilesState = remember { mutableStateOf(false) }
    // Stays false until the stored draft has been applied, or found absent. Until then the form
    // counts as busy and the save effect does nothing, so an empty form never overwrites a stored
    // draft.
    val draftReadyState = remember { mutableStateOf(false) }
    val problemState = remember { ProblemInit() }
    val titleState = remember { TitleInit() }
    val nextActionState = remember { NextActionInit() }
    val dueDateState = remember { mutableStateOf("") }
    val selectedCustomerState = remember { mutableStateOf<CrmApi.Customer?>(null) }
    val selectedAssigneeState = remember { mutableStateOf<CrmApi.AssignableUser?>(null) }
    val voiceCustomerUnresolvedState = remember { VoiceCustomerUnresolvedInit() }
    val acceptanceRequiredState = remember { mutableStateOf(false) }
    val acceptanceCriteriaState = remember { mutableStateOf("") }
    val filesState = remember { mutableStateOf(emptyList<SelectedTaskFile>()) }
    // A non-blank key read from the draft replaces the initial one, so the key saved with a draft
    // comes back with it.
    val idempotencyKeyState = remember { IdempotencyKeyInit() }
    val submittedState = remember { mutableStateOf(false) }
    // Stays null until the user has loaded. Saving needs it, so no draft is written before the
    // account is known.
    val draftAccountState = remember { mutableStateOf<String?>(null) }
    val customerQueryState = remember { mutableStateOf("") }
    val customerResultsState = remember { mutableStateOf(emptyList<CrmApi.Customer>()) }
    val assigneeExpandedState = remember { mutableStateOf(false) }
    val assignees = remember { mutableStateOf(emptyList<CrmApi.AssignableUser>()) }
    LaunchedEffect(Unit) {
        try {
            val user = withContext(Dispatchers.IO) { TaskCreateScreenUserLoader(api)(this) }
            // Assignees are loaded before the draft is read, because the saved assignee id is
            // matched against this list below.
            assignees.value = withContext(Dispatchers.IO) { TaskCreateScreenAssigneesLoader(api)(this) }
            val account = accountKey(tokenStore.baseUrl, user.id)
            draftAccountState.value = account
            // When no draft is stored for the account, every field keeps its initial value and
            // loading goes straight on to mark the draft ready.
            tokenStore.taskDraft(account)?.let { raw ->
                val draft = JSONObject(raw)
                // optString and optBoolean give an empty string or false for missing keys, so a
                // draft with fewer keys still loads.
                problemState.value = draft.optString("problem")
                nextActionState.value = draft.optString("next_action")
                dueDateState.value = draft.optString("due_date")
                acceptanceRequiredState.value = draft.optBoolean("acceptance_required")
                acceptanceCriteriaState.value = draft.optString("acceptance_criteria")
                // An id that is no longer in the assignee list leaves no assignee selected.
                selectedAssigneeState.value = assignees.value.firstOrNull { it.id == draft.optString("assignee_id") }
                draft.optString("idempotency_key").takeIf { it.isNotBlank() }?.let { idempotencyKeyState.value = it }
                filesState.value = restoreDraftFiles(context, draft)
                // The customer is fetched last and only for a non-blank id. Its name is also put
                // into the query field so that the label and the text agree.
                draft.optString("customer_id").takeIf { it.isNotBlank() }?.let { id ->
                    val customer = withContext(Dispatchers.IO) { TaskCreateScreenSavedCustomerLoader(api, id)(this) }
                    selectedCustomerState.value = customer
                    customerQueryState.value = customer.name
                }
            }
            // Reached only after every step above has succeeded. An exception anywhere leaves the
            // draft not ready.
            draftReadyState.value = true
        } catch (e: Exception) {
            handleError(onForceLogout, errorState, e, "加载失败")
        }
    }
    // Saved only once the stored draft has been read back, and no more once the task is created.
    val draftJson = JSONObject().put("problem", problemState.value).put("next_action", nextActionState.value).put("due_date", dueDateState.value)
        .put("customer_id", selectedCustomerState.value?.id).put("assignee_id", selectedAssigneeState.value?.id)
        .put("acceptance_required", acceptanceRequiredState.value).put("acceptance_criteria", acceptanceCriteriaState.value)
        .put("idempotency_key", idempotencyKeyState.value).put("files", draftFiles(filesState.value)).toString()
    // Keyed on the serialized text, so a recomposition that changes nothing in the form does not
    // write again. The account is read inside rather than used as a key; it is set before
    // draftReadyState turns true, so it is present when saving starts.
    LaunchedEffect(draftReadyState.value, submittedState.value, draftJson) {
        val account = draftAccountState.value
        if (draftReadyState.value && !submittedState.value && account != null) tokenStore.saveTaskDraft(account, draftJson)
    }
    // A cancelled picker returns an empty list, and nothing runs in that case.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            // The flag is set and cleared in the same coroutine as the add, so the add buttons
            // stay disabled until the picked files are handled.
            loadingFilesState.value = true
            addPickedFiles(uris, filesState, context, errorState, onForceLogout)
            loadingFilesState.value = false
        }
    }
    // True while a create request runs or before the draft is applied. Most inputs are disabled
    // while it holds.
    val busy = loadingState.value || !draftReadyState.value
    Scaffold(topBar = {
        TopAppBar(title = { Text("新建任务") }, navigationIcon = { TaskCreateScreenBackButton(onBack, loadingState) { Text("\u2039") }() })
    }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            UploadProgress(api)
            // Voice input is enabled only when the form is not busy. Its result is merged into the
            // task content, assignee, due date and customer state through
            // TaskCreateScreenVoiceMerge.
            TaskVoiceInput(
                api, assignees.value, !busy, onForceLogout, sourceText = problemState.value,
                onApply = TaskCreateScreenVoiceMerge(
                    problemState, errorState, selectedAssigneeState, dueDateState, selectedCustomerState, voiceCustomerUnresolvedState, customerQueryState,
                ),
            )
            OutlinedTextField(problemState.value, ProblemChangeHandler(problemState), Modifier.fillMaxWidth(), enabled = !busy, label = { Text("任务内容") }, minLines = 3)
            OutlinedTextField(
                customerQueryState.value,
                {
                    // A changed query no longer names the chosen customer; clearing it drops an unmatched voice customer too.
                    customerQueryState.value = it
                    selectedCustomerState.value = null
                    if (it.isBlank()) voiceCustomerUnresolvedState.value = false
                },
                Modifier.fillMaxWidth(), enabled = !busy, singleLine = true,
                label = { Text(selectedCustomerState.value?.let { "客户：${it.name}" } ?: "客户（可选）") },
            )
            OutlinedButton(
                {
                    scope.launch {
                        // The query is trimmed before searching, and the results replace the
                        // previous list.
                        try { customerResultsState.value = withContext(Dispatchers.IO) { api.listTaskCustomers(customerQueryState.value.trim()) } }
                        catch (e: Exception) { handleError(onForceLogout, errorState, e, "客户搜索失败") }
                    }
                },
                enabled = !busy,
            ) { Text("搜索客户") }
            // Each search result is shown as a button; tapping one hands the customer to
            // TaskCreateScreenCustomerPick.
            customerResultsState.value.forEach { customer ->
                TextButton(TaskCreateScreenCustomerPick(customer, selectedCustomerState, customerResultsState, customerQueryState)) {
                    with(TaskCreateScreenCustomerLabel(customer)) { invoke() }
                }
            }
            ExposedDropdownMenuBox(expanded = assigneeExpandedState.value, onExpandedChange = { assigneeExpandedState.value = it }) {
                AssigneeDropdownBox(selectedAssigneeState, assigneeExpandedState, assignees)(this)
            }
            OutlinedTextField(nextActionState.value, TaskCreateScreenNextActionInput(nextActionState), Modifier.fillMaxWidth(), enabled = !busy, label = { Text("下一步动作") })
            OutlinedTextField(dueDateState.value, DueDateChangedHandler(dueDateState), Modifier.fillMaxWidth(), enabled = !busy, singleLine = true, label = { Text("截止日期（YYYY-MM-DD）") })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(acceptanceRequiredState.value, TaskCreateScreenAcceptanceToggle(acceptanceRequiredState), enabled = !busy)
                Text("完成后需要验收")
            }
            if (acceptanceRequiredState.value) {
                OutlinedTextField(acceptanceCriteriaState.value, TaskCreateScreenCriteriaInput(acceptanceCriteriaState), Modifier.fillMaxWidth(), enabled = !busy, label = { Text("验收标准") })
            }
            // Adding files needs an idle form and no file load in progress, and there must be
            // fewer than 5 files. With 5 files, both the picker button and the camera button are
            // disabled.
            val canAddFiles = !busy && !loadingFilesState.value && filesState.value.size < 5
            OutlinedButton(PickFilesAction(picker), enabled = canAddFiles) { FilesCountLabel(filesState)(this) }
            TaskCameraButton(
                canAddFiles, 52428800L - filesState.value.sumOf { it.size },
                SetLoadingFiles(loadingFilesState), AddSelectedFile(filesState),
            ) { errorState.value = it }
            filesState.value.forEachIndexed { index, file ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(file.filename, Modifier.weight(1f))
                    // Removal is by position in the list. It is disabled only while loadingState
                    // is set, not during draft loading.
                    TextButton(RemoveSelectedFile(filesState, index), enabled = !loadingState.value) { Text("移除") }
                }
            }
            // The returned composable is invoked at once, inside this Column.
            TaskCreateScreenColumnContent(
                errorState, loadingState, loadingFilesState, draftReadyState, problemState, scope, selectedCustomerState, selectedAssigneeState,
                voiceCustomerUnresolvedState, acceptanceRequiredState, acceptanceCriteriaState, dueDateState, nextActionState, onSaved, api,
                filesState, idempotencyKeyState, submittedState, draftAccountState, tokenStore, titleState, customerQueryState,
                customerResultsState, assigneeExpandedState, onForceLogout,
            )()
        }
    }
}
