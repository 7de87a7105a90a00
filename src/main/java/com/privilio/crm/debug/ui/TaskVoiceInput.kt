package com.privilio.crm.debug.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun TaskVoiceInput(
    api: CrmApi,
    assignees: List<CrmApi.AssignableUser>,
    enabled: Boolean,
    onUnauthorized: () -> Unit,
    personalMode: Boolean = false,
    sourceText: String = "",
    onApply: (String, CrmApi.AssignableUser?, String, CrmApi.Customer?, String) -> Unit
) {
    // Only the transcript and the open dialog survive configuration changes; the other state
    // restarts empty.
    val transcript = rememberSaveable { mutableStateOf("") }
    val review = rememberSaveable { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val listening = remember { mutableStateOf(false) }
    val keyboardInput = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // When falling back to the keyboard, focus the text field and show the IME once the dialog is up.
    LaunchedEffect(review.value, keyboardInput.value) {
        if (review.value && keyboardInput.value) {
            delay(200)
            focusRequester.requestFocus()
            keyboard?.show()
        }
    }
    val customers = remember { mutableStateOf(emptyList<CrmApi.Customer>()) }
    val customerTotal = remember { mutableStateOf(0) }
    val customerUnique = remember { mutableStateOf(false) }
    val selectedCustomer = remember { mutableStateOf<CrmApi.Customer?>(null) }
    val matching = remember { mutableStateOf(false) }
    val matchError = remember { mutableStateOf<String?>(null) }
    val matchedQuery = remember { mutableStateOf<String?>(null) }
    // Keyed on the transcript, so any edit to the text drops a manually chosen assignee and falls
    // back to the parsed result.
    val chosenAssigneeId = remember(transcript.value) { mutableStateOf<String?>(null) }
    val fields = remember(transcript.value, assignees) {
        // Relative dates are resolved against today in Asia/Shanghai, whatever the device zone.
        parseTaskVoice(transcript.value, assignees.filter { it.taskAssignable }.map { it.id to it.name }, LocalDate.now(ZoneId.of("Asia/Shanghai")))
    }
    // A manual choice wins; otherwise assign only when the parser reports an exact match with
    // exactly one id. Zero or several ids leave this null.
    val assignedId = chosenAssigneeId.value ?: fields.assigneeIds.singleOrNull().takeIf { fields.assigneeExact }
    // Null when the id is absent, or when it appears more than once in `assignees`.
    val assignedUser = assignees.singleOrNull { it.id == assignedId }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        listening.value = false
        val heard = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
            ?.trim()
            .orEmpty()
        // On cancel or blank text the previous transcript is kept and the dialog is not reopened.
        if (result.resultCode == Activity.RESULT_OK && heard.isNotBlank()) {
            // Over-long text is rejected outright; the earlier transcript stays.
            if (heard.length > 2000) error.value = "识别内容超过2000字，请分段录入" else {
                transcript.value = heard
                review.value = true
                error.value = null
            }
        } else error.value = "未取得语音文字，可重试或手动输入；原内容已保留"
    }
    fun useKeyboardInput() {
        listening.value = false
        keyboardInput.value = true
        review.value = true
        error.value = "请点击输入法键盘上的麦克风说话；没有麦克风时可直接打字。确认文字和匹配结果后再填入。"
    }

    fun useSourceText() {
        transcript.value = sourceText
        keyboardInput.value = false
        error.value = null
        review.value = true
    }

    // Looks up the spoken customer name; only an exact, unique match is selected automatically.
    LaunchedEffect(review.value, fields.customerQuery) {
        // Clear the previous query's results first so stale candidates or a stale selection never
        // show against new text.
        customers.value = emptyList()
        selectedCustomer.value = null
        customerTotal.value = 0
        customerUnique.value = false
        matchError.value = null
        matchedQuery.value = null
        val query = fields.customerQuery
        if (!review.value || query == null) {
            matching.value = false
            return@LaunchedEffect
        }
        matching.value = true
        try {
            // Debounce: each keystroke that changes `customerQuery` restarts this effect and
            // cancels the pending delay, so only a query left unchanged for 350 ms reaches the
            // API.
            delay(350)
            // Tasks search the task picker's customers, personal items the user's own list.
            val page = withContext(Dispatchers.IO) { api.listCustomerPage(query, 1, taskPicker = !personalMode) }
            // The list shows at most 10 rows even if the API returns more; the total still reports
            // the full count.
            customers.value = page.items.take(10)
            customerTotal.value = page.total
            val only = page.items.singleOrNull()
            // Auto-select needs all of: a total of exactly 1, one returned row, and its name,
            // short name or code equal to the query after `normalize`. Any fuzzy hit, even a
            // single one, stays a candidate the user must click.
            customerUnique.value = page.total == 1 && only != null && listOf(only.name, only.shortName, only.code).any { it.isNotBlank() && normalize(it) == normalize(query) }
            if (customerUnique.value) selectedCustomer.value = only
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // A 401 hands off to `onUnauthorized` without showing a match error.
            if (e.code == 401) onUnauthorized() else matchError.value = "客户匹配失败，请在表单手动确认"
        } catch (_: Exception) {
            matchError.value = "客户匹配失败，请在表单手动确认"
        } finally {
            matching.value = false
            // Set even after a failure. The confirm button stays disabled until this equals the
            // current query, so the user cannot apply while a lookup for the edited text is still
            // pending.
            matchedQuery.value = query
        }
    }
    OutlinedButton(onClick = {
        listening.value = true
        error.value = null
        try {
            launcher.launch(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                    putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                    putExtra(RecognizerIntent.EXTRA_PROMPT, "说出任务内容、负责人、期限和客户")
                }
            )
        } catch (_: ActivityNotFoundException) {
            // No recognizer installed, or launch not permitted: fall back to typing or the IME
            // microphone.
            useKeyboardInput()
        } catch (_: SecurityException) {
            useKeyboardInput()
        }
    }, enabled = enabled && !listening.value) { Icon(Icons.Default.Mic, null); Spacer(Modifier.width(8.dp)); Text(if (listening.value) "正在识别…" else if (personalMode) "语音记事项" else "语音添加任务") }
    Text("由手机系统语音服务识别，优先离线；系统服务可能联网。文字和匹配结果确认后再填入。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    TextButton(onClick = ::useKeyboardInput, enabled = enabled && !listening.value) { Text("改用键盘麦克风或直接打字") }
    if (sourceText.isNotBlank()) TextButton(onClick = ::useSourceText, enabled = enabled && !listening.value) { Text("用当前内容重新解析") }
    error.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    if (review.value) AlertDialog(onDismissRequest = { review.value = false; keyboardInput.value = false }, title = { Text(if (personalMode) "核对语音事项" else "核对语音任务") }, text = {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (keyboardInput.value) Text("点击键盘麦克风输入；输入法可能联网，按当前输入法设置处理语音。")
            OutlinedTextField(value = transcript.value, onValueChange = { transcript.value = it }, modifier = Modifier.fillMaxWidth().focusRequester(focusRequester), label = { Text(if (keyboardInput.value) "语音转文字（可手动修改）" else "识别文字（可手动修改）") }, minLines = 3)
            if (!personalMode) Text("执行人：${assignedUser?.name ?: if (fields.assigneeIds.isNotEmpty()) "有候选，请确认" else "未匹配，请在表单选择"}")
            if (!fields.assigneeExact && fields.assigneeIds.isNotEmpty()) Text("按“${fields.assigneeHint}”模糊匹配，不自动分派。")
            if (!fields.assigneeExact || fields.assigneeIds.size > 1) assignees.filter { it.taskAssignable && fields.assigneeIds.contains(it.id) }.take(10).forEach { user ->
                TextButton(onClick = { chosenAssigneeId.value = user.id }) { Text(if (assignedUser?.id == user.id) "✓ ${user.name}" else user.name) }
            }
            // When no date parsed, the warning text is shown in its place and is also what gets
            // applied as the due value.
            Text("期限：${fields.dueDate ?: fields.dateWarning ?: ""}")
            Text("关联客户：${selectedCustomer.value?.name ?: fields.customerQuery?.let { "$it · 待确认" } ?: "未识别，保留当前客户"}")
            if (matching.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            matchError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (customerTotal.value > 1) Text("找到${customerTotal.value}个候选，不自动选取；以下最多展示10个，也可在表单重新搜索。")
            if (!customerUnique.value && customers.value.isNotEmpty()) Text("以下为模糊匹配候选，请点击确认，即使只有一个也不会自动关联。")
            if (!customerUnique.value) customers.value.forEach { customer -> TextButton(onClick = { selectedCustomer.value = customer }) { Text(if (selectedCustomer.value?.id == customer.id) "✓ ${customer.name}" else customer.name) } }
            Text(if (personalMode) "确认后追加文字；明确日期带入截止日期，提醒时间请单独设置。客户候选需确认。" else "确认后追加到现有内容，替换负责人和期限；未识别的负责人、期限需手动补齐。不会自动创建任务。", style = MaterialTheme.typography.bodySmall)
        }
    }, confirmButton = { val fallbackQuery = fields.customerQuery; TextButton(onClick = {
        onApply(transcript.value, assignedUser, fields.dueDate ?: fields.dateWarning ?: "", selectedCustomer.value, fields.customerQuery ?: "")
        review.value = false; keyboardInput.value = false
    }, enabled = !matching.value && transcript.value.isNotBlank() && enabled && (fallbackQuery == null || matchedQuery.value == fallbackQuery)) { Text("确认填入") } }, dismissButton = { TextButton(onClick = { review.value = false; keyboardInput.value = false }) { Text("取消") } })
}

/**
 * Example: " Foo  Bar " and "foobar" both become "foobar".
 */
private fun normalize(value: String): String = value.replace(Regex("\\s+"), "").lowercase(Locale.ROOT)
