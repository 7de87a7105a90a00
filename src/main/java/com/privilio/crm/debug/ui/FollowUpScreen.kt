/*
 * Shows a form for writing one follow-up note about a customer, optionally linked to one of that
 * customer's opportunities. All form state sits in remembered holders. A persistent draft keyed by
 * customer id restores those fields on open and is rewritten with their current values on each
 * recomposition. A launched effect checks whether opportunity follow-ups are enabled and, if so,
 * loads one page of opportunities. It runs again whenever the customer, the page number or the
 * retry counter changes. Save hands the holders themselves to saveFollowUp, so that call can
 * update loading, info and error and then call onDone.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

@Composable
fun FollowUpScreen(api: CrmApi, customerId: String, customerName: String = "", onDone: () -> Unit, onUnauthorized: () -> Unit = {}) {
    val content = remember { mutableStateOf("") }
    val nextAction = remember { mutableStateOf("") }
    val dueDate = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // A random UUID string is kept for the life of the composition and stored in the draft, so a
    // restored draft submits with the key it had before.
    val idemKey = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val opportunityId = remember { mutableStateOf("") }
    val opportunityTitle = remember { mutableStateOf("") }
    val opportunityEnabled = remember { mutableStateOf(false) }
    val choosingOpportunity = remember { mutableStateOf(false) }
    // Page numbers start at 1; the previous button and hasNextOpportunityPage both rely on that.
    val opportunityPage = remember { mutableStateOf(1) }
    val opportunityItems = remember { mutableStateOf<CrmApi.WorkPage?>(null) }
    val pickerBusy = remember { mutableStateOf(false) }
    val capabilityReady = remember { mutableStateOf(false) }
    // This counter is a key of the effect below, so each increment from the retry button restarts
    // the opportunity load.
    val pickerRetry = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val displayName = customerName.ifBlank { "客户" }
    // The draft name includes the customer id, so each customer keeps a separate draft. A blank
    // saved key keeps the UUID generated above rather than an empty one.
    val draft = rememberPersistentDraft(api, "followup-$customerId") {
        content.value = it.optString("content")
        nextAction.value = it.optString("next")
        dueDate.value = it.optString("due")
        idemKey.value = it.optString("key").ifBlank { idemKey.value }
        opportunityId.value = it.optString("opportunityId")
        opportunityTitle.value = it.optString("opportunityTitle")
    }
    // This runs on every recomposition, so the stored draft follows each keystroke and picker
    // choice.
    SavePersistentDraft(
        draft = draft,
        value = JSONObject()
            .put("content", content.value)
            .put("next", nextAction.value)
            .put("due", dueDate.value)
            .put("key", idemKey.value)
            .put("opportunityId", opportunityId.value)
            .put("opportunityTitle", opportunityTitle.value),
    )
    // Changing a key cancels the running load and starts a new one. capabilityReady is false
    // throughout the load, which keeps Save disabled until it succeeds.
    LaunchedEffect(customerId, opportunityPage.value, pickerRetry.value) {
        pickerBusy.value = true
        capabilityReady.value = false
        try {
            opportunityEnabled.value = withContext(Dispatchers.IO) { opportunityFollowupsCheck(api, customerId) }
            if (opportunityEnabled.value) opportunityItems.value = withContext(Dispatchers.IO) {
                // The state holder itself is passed, not its current number.
                loadOpportunityPage(api, customerId, opportunityPage)
            }
            capabilityReady.value = true
        } catch (e: CancellationException) {
            // A cancelled load is no failure.
            throw e
        } catch (e: ApiException) {
            // A 401 calls onUnauthorized without showing an error. Any failure leaves
            // capabilityReady false, so the retry button appears.
            if (e.code == 401) onUnauthorized() else error.value = e.message
        } catch (e: Exception) { error.value = e.message ?: "商机加载失败" } finally { pickerBusy.value = false }
    }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("写跟进", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
        Text(displayName, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
        // The retry button appears only after a load has finished without success, never while one
        // is running.
        if (!capabilityReady.value && !pickerBusy.value) {
            Button(onClick = {
                error.value = null
                pickerRetry.value++
            }) { Text("重试") }
        }
        if (opportunityEnabled.value) {
            Button(
                onClick = { choosingOpportunity.value = !choosingOpportunity.value },
                enabled = !loading.value && !pickerBusy.value,
            ) { Text("关联商机（可选）：${opportunityTitle.value.ifBlank { "不关联" }}") }
            if (choosingOpportunity.value) {
                Button(
                    onClick = {
                        opportunityId.value = ""
                        opportunityTitle.value = ""
                        choosingOpportunity.value = false
                    },
                ) { Text("不关联") }
                for (item in opportunityItems.value?.items.orEmpty()) {
                    Button(
                        onClick = {
                            opportunityId.value = item.id
                            opportunityTitle.value = item.title
                            choosingOpportunity.value = false
                        },
                        enabled = !loading.value && !pickerBusy.value,
                    ) { Text(item.title) }
                }
                // A null page means nothing has loaded yet, so the empty-list notice appears only
                // after a page has actually arrived.
                opportunityItems.value?.let { if (it.items.isEmpty()) Text("当前客户暂无可关联商机") }
                Button(
                    onClick = { opportunityPage.value-- },
                    enabled = !pickerBusy.value && opportunityPage.value > 1,
                ) { Text("上一页") }
                Button(
                    onClick = { opportunityPage.value++ },
                    enabled = hasNextOpportunityPage(opportunityPage.value, opportunityItems.value, pickerBusy.value),
                ) { Text("下一页") }
            }
        }
        OutlinedTextField(content.value, {
            // Input over the limit is rejected whole rather than truncated, so a paste that would
            // exceed 2000 characters leaves the text unchanged.
            if (it.length <= 2000) content.value = it
        }, Modifier.fillMaxWidth(), enabled = !loading.value, label = { Text("跟进内容 ≤2000 (${content.value.length})") })
        OutlinedTextField(nextAction.value, {
            if (it.length <= 300) nextAction.value = it
        }, Modifier.fillMaxWidth(), enabled = !loading.value, label = { Text("下一步 ≤300 (${nextAction.value.length})") })
        // The date format is not checked here; the text is passed on as typed.
        OutlinedTextField(dueDate.value, { dueDate.value = it }, Modifier.fillMaxWidth(), enabled = !loading.value, label = { Text("下次跟进日期 YYYY-MM-DD 或 留空") }, singleLine = true)
        draft.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        error.value?.let { Text("错误: $it", color = MaterialTheme.colorScheme.error) }
        info.value?.let { Text(it) }
        // loading is set before the coroutine starts, which disables this button at once and
        // blocks a second submit. Save also needs a finished capability check, a ready draft and
        // non-blank content.
        Button(
            onClick = {
                loading.value = true
                error.value = null
                info.value = null
                scope.launch { saveFollowUp(draft, onDone, onUnauthorized, api, customerId, content, nextAction, dueDate, idemKey, opportunityEnabled, opportunityId, info, error, loading) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading.value && !pickerBusy.value && capabilityReady.value && draft.ready && content.value.isNotBlank(),
        ) { Text(if (loading.value) "提交中…" else "保存") }
        Button(onClick = onDone, Modifier.fillMaxWidth(), enabled = !loading.value) { Text("返回外勤") }
    }
}

// A further page exists while the pages seen so far hold fewer items than the total.
private fun hasNextOpportunityPage(page: Int, items: CrmApi.WorkPage?, busy: Boolean): Boolean {
    // No next page is offered while a load is in flight.
    if (busy) return false
    // Example: page 2 with pageSize 10 gives 20 items seen. A total of 25 means another page
    // exists; a total of 20 means none. With no page loaded, the total counts as 0, so the result
    // is false.
    val size = items?.pageSize ?: 10
    return page * size < (items?.total ?: 0)
}
