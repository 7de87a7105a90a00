/*
 * Shows the user's own to-do, memo and reminder items as a server-paged list fetched from CrmApi,
 * with a dialog for creating and editing them. Times arrive as ISO offset date-times but are shown
 * and edited as Beijing local "yyyy-MM-ddTHH:mm" strings: personalLocal converts them on the way
 * in and personalInstant on the way out. Each list action runs through act, which sets a shared
 * busy flag, records errors and bumps a serial counter. The list's LaunchedEffect is keyed on that
 * serial, so a successful action or save restarts it and reloads the current page. Saves send only
 * the fields that personalBody copies.
 */
package com.privilio.crm.debug.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement.spacedBy
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.notifications.PersonalAlarms
import com.privilio.crm.debug.notifications.personalGroup
import com.privilio.crm.debug.notifications.personalSnoozeUntil
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Every conversion below uses this fixed zone rather than the device zone, so displayed and
 * entered times stay in Beijing time wherever the phone is.
 */
private val personalZone: ZoneId = ZoneId.of("Asia/Shanghai")

/**
 * Converts the instant into Beijing wall time and keeps the first 16 characters, dropping any
 * seconds. Blank input gives an empty string, which the editor treats as "not set".
 */
internal fun personalLocal(value: String) = if (value.isBlank()) "" else
    OffsetDateTime.parse(value).atZoneSameInstant(personalZone).toLocalDateTime().toString().take(16)

/**
 * This is the inverse of personalLocal. A local string is read as Beijing time and printed as a
 * UTC instant, so a local 08:00 becomes 00:00Z on the same day. Blank input gives null, which
 * callers turn into JSON null.
 */
internal fun personalInstant(value: String) = value.takeIf { it.isNotBlank() }?.let {
    LocalDateTime.parse(it).atZone(personalZone).toInstant().toString()
}

/**
 * Shows a time value and a two-step picker. The date dialog opens first and, once a date is
 * chosen, opens a 24-hour time dialog. The result goes back through onChange in the same
 * 16-character form personalInstant expects.
 */
@Composable
private fun PersonalTime(label: String, value: String, onChange: (String) -> Unit) {
    // A context is needed here because both pickers are platform dialogs, not composables.
    val context = LocalContext.current
    // The stored value keeps the ISO 'T' separator; it is swapped for a space only for display.
    Text(label + if (value.isBlank()) "：未设置" else "：" + value.replace('T', ' '))
    Row(verticalAlignment = Alignment.Top) {
        // The pickers start at the current value or, if it is blank or unparsable, at the current
        // Beijing time. DatePickerDialog counts months from 0, hence the -1 here and the +1 in the
        // callback.
        TextButton(onClick = {
            val seed = runCatching { LocalDateTime.parse(value) }.getOrElse { LocalDateTime.now(personalZone) }
            DatePickerDialog(context, { _, year, month, day ->
                TimePickerDialog(context, { _, hour, minute ->
                    onChange(LocalDateTime.of(year, month + 1, day, hour, minute).toString().take(16))
                }, seed.hour, seed.minute, true).show()
            }, seed.year, seed.monthValue - 1, seed.dayOfMonth).show()
        }) { Text("选择北京时间") }
        // Clearing sends an empty string, which personalInstant later turns into JSON null.
        if (value.isNotBlank()) TextButton(onClick = { onChange("") }) { Text("清空") }
    }
}

/**
 * Builds a fresh object instead of sending the whole item, so display-only fields such as
 * customer_name never go back to the server. Fields missing from the item are left out rather than
 * sent as null.
 */
internal fun personalBody(item: JSONObject) = JSONObject().apply {
    listOf("id", "revision", "kind", "content", "customer_id", "due_at", "remind_at").forEach {
        // 只回传这些白名单字段。
        if (item.has(it)) put(it, item.get(it))
    }
    // done is true only when the item's done value reads as the integer 1; any other value, or a
    // missing one, gives false. setPersonalItemDone and the editor overwrite this when they need
    // to.
    put("done", item.optInt("done") == 1)
}

/** Done and reopen save the item's own fields with done set, through savePersonalItem. */
internal fun CrmApi.setPersonalItemDone(item: JSONObject, done: Boolean): JSONObject = savePersonalItem(personalBody(item).put("done", done))

/**
 * Runs block on the IO dispatcher; success bumps serial so the list reloads, a 401 ends the session
 * and any other failure is shown as the error.
 */
internal fun act(scope: CoroutineScope, onUnauthorized: () -> Unit, busy: MutableState<Boolean>, error: MutableState<String?>, serial: MutableState<Int>, block: () -> Unit) {
    // The error is cleared before the call, and serial is bumped only after withContext returns
    // normally, so a failed call leaves the list unchanged. The finally block resets busy whether
    // the call succeeded or failed.
    scope.launch { busy.value = true; error.value = null; try { withContext(Dispatchers.IO) { actBlock(block) }; serial.value += 1 }
        catch (e: ApiException) { if (e.code == 401) onUnauthorized() else error.value = e.message }
        catch (e: Exception) { error.value = e.message } finally { busy.value = false } }
}

/**
 * Everything except group and editor lives in plain remember and resets after a configuration
 * change. The editor's item is kept as a JSON string because a string can be saved in a Bundle and
 * a JSONObject cannot.
 */
@Composable
fun PersonalItemsScreen(api: CrmApi, onBack: () -> Unit, onUnauthorized: () -> Unit) {
    // 待办由服务端分页。
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // completed selects between the pending and done lists. page is 1-based and resets to 1
    // whenever a filter changes.
    var completed by remember { mutableStateOf(false) }
    var group by rememberSaveable { mutableStateOf("all") }
    // Stays null when the response has no groups object. That disables the group chips and shows
    // the "server not ready" hint.
    var groups by remember { mutableStateOf<JSONObject?>(null) }
    var localStatus by remember { mutableStateOf("") }
    var snoozing by remember { mutableStateOf<JSONObject?>(null) }
    var page by remember { mutableStateOf(1) }
    var total by remember { mutableStateOf(0) }
    var unread by remember { mutableStateOf(0) }
    // The raw MutableState holders are kept alongside their delegates so they can be passed to the
    // top-level act, which writes them directly.
    val serialState = remember { mutableStateOf(0) }
    var serial by serialState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    var editor by rememberSaveable { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    val context = LocalContext.current
    // A linkedMapOf keeps this order, which fixes both the chip order and the order of sections in
    // the list.
    val groupLabels = linkedMapOf("overdue" to "逾期", "today" to "今天", "future" to "以后", "undated" to "无日期")
    val scope = rememberCoroutineScope()
    // 在后台执行操作，成功后刷新序号加一以重新加载列表。
    fun act(block: () -> Unit) = act(scope, onUnauthorized, busyState, errorState, serialState, block)
    // Asks for an alarm sync once on entry, then refreshes the local status line every 3 seconds
    // for as long as the screen is composed.
    LaunchedEffect(Unit) {
        PersonalAlarms.requestSync(context)
        while (true) { localStatus = PersonalAlarms.status(context); delay(3_000) }
    }
    // Any change of filter, page, group or serial cancels the running loop and starts a new one,
    // which fetches immediately. This is how act and the refresh button force a reload.
    LaunchedEffect(completed, page, serial, group) {
        // 按当前筛选与页码拉取，每 30 秒刷新一次；出错后同样定时重试。
        while (true) {
            try {
                // The fetch runs on the IO dispatcher; the results are written back to Compose
                // state on the effect's own context.
                val data = withContext(Dispatchers.IO) { api.personalItems(completed, page, group) }
                val items = data.getJSONArray("items")
                rows = List(items.length()) { items.getJSONObject(it) }
                total = data.getInt("total"); unread = data.getInt("unread")
                groups = data.optJSONObject("groups")
                // A successful fetch clears any earlier error, including one left by act.
                error = null
            } catch (err: CancellationException) { throw err
            } catch (err: ApiException) { if (err.code == 401) onUnauthorized() else error = err.message
            } catch (err: Exception) { error = err.message }
            // The delay comes after both success and failure, so an error is retried 30 seconds
            // later rather than in a tight loop.
            delay(30_000)
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) { TextButton(onBack) { Text("返回") }
            TextButton(onClick = { editor = JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "todo").toString() }, enabled = !busy) { Text("记一件事") }
        }
        Text("我的事项", style = MaterialTheme.typography.headlineSmall)
        Text("仅本人可见 · ${unread} 条到期未读提醒", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Switching tabs resets to page 1, so the user never lands on a page beyond the new
            // list's end.
            FilterChip(!completed, { completed = false; page = 1 }, label = { Text("待办") })
            FilterChip(completed, { completed = true; page = 1 }, label = { Text("已完成") })
            // Bumping serial restarts the fetch effect at once instead of waiting for the
            // 30-second tick.
            TextButton({ serial += 1; PersonalAlarms.requestSync(context) }) { Text("刷新") }
        }
        Text(localStatus, style = MaterialTheme.typography.bodySmall)
        TextButton({ PersonalAlarms.settings(context) }) { Text("提醒可靠性设置") }
        if (!completed) {
            Text("按截止日期分组，无截止时按提醒日期 · 北京时间", style = MaterialTheme.typography.bodySmall)
            // Shows "all" plus the four groups. Each count comes from the server's groups object,
            // and only "all" stays enabled until that object arrives.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                (linkedMapOf("all" to "全部") + groupLabels).forEach { (key, label) ->
                    FilterChip(group == key, { group = key; page = 1 }, label = {
                        Text(label + if (key != "all" && groups != null) " " + groups!!.optInt(key) else "")
                    }, enabled = groups != null || key == "all")
                }
            }
            if (groups == null) Text("云端分组未就绪，请更新服务端后刷新", style = MaterialTheme.typography.bodySmall)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f), verticalArrangement = spacedBy(8.dp)) {
            // Rows are bucketed by the server's group field or, when it is blank, by personalGroup
            // from due, remind and the current time. Only the four known keys are rendered, so a
            // row with any other group value is not shown.
            if (rows.isEmpty() && error == null) item { Text("暂无事项") }
            val sections = if (completed) mapOf("done" to rows) else rows.groupBy { item ->
                item.optString("group").ifBlank { personalGroup(if (item.isNull("due_at")) null else item.getString("due_at"), if (item.isNull("remind_at")) null else item.getString("remind_at"), Instant.now()) }
            }
            (if (completed) listOf("done") else groupLabels.keys.toList()).forEach { key ->
                val items = sections[key].orEmpty(); if (items.isEmpty()) return@forEach
                // The "done" key has no entry in groupLabels, so the completed list falls back to
                // its own header.
                item(key = "section-$key") { Text(groupLabels[key] ?: "已完成") }
                // Rows are keyed by id. LazyColumn rejects duplicate keys, so ids must be unique
                // across every section of the page.
                items(items, key = { it.getString("id") }) { item ->
                    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer).padding(12.dp)) {
                        Text(item.getString("content"), maxLines = 3)
                        // Null fields show fixed placeholders. Set times pass through
                        // personalLocal, so they are shown in Beijing time, not in the server's
                        // offset.
                        Text((if (item.isNull("due_at")) "无截止时间" else "截止 " + personalLocal(item.getString("due_at")).replace('T', ' ')) +
                            (if (item.isNull("remind_at")) " · 无提醒" else " · 提醒 " + personalLocal(item.getString("remind_at")).replace('T', ' ')) +
                            if (item.isNull("customer_name") || item.getString("customer_name").isBlank()) "" else " · " + item.getString("customer_name"),
                            style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Completed rows can only be viewed or reopened. Pending rows can be
                            // edited, completed, snoozed or deleted, and each button is disabled
                            // while an action is running.
                            if (completed) {
                                OutlinedButton({ editor = item.toString() }, enabled = !busy) { Text("查看") }
                                OutlinedButton({ act { api.setPersonalItemDone(item, false) } }, enabled = !busy) { Text("重新打开") }
                            } else {
                                Button({ editor = item.toString() }, enabled = !busy) { Text("修改") }
                                // Done and reopen go through act, so the row moves to the other
                                // tab on the reload that follows a successful call.
                                Button({ act { api.setPersonalItemDone(item, true) } }, enabled = !busy) { Text("完成") }
                                OutlinedButton({ snoozing = item }, enabled = !busy) { Text("延后") }
                                TextButton({ deleting = item }, enabled = !busy) { Text("删除") }
                            }
                        }
                    }
                }
            }
            // Next is enabled while page*50 is below total. With a total of 120, pages 1 and 2
            // enable it and page 3 does not.
            item { Row(horizontalArrangement = spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TextButton({ page -= 1 }, enabled = !busy && page > 1) { Text("上一页") }
                TextButton({ page += 1 }, enabled = !busy && page * 50 < total) { Text("下一页") }
            } }
        }
    }
    // The confirm slot holds only "cancel"; each preset row acts as its own confirm. The snooze
    // time is computed from the moment of the tap. snoozing is cleared only after the call
    // returns, so a failure keeps the dialog open.
    snoozing?.let { item -> AlertDialog({ snoozing = null }, confirmButton = { TextButton({ snoozing = null }) { Text("取消") } },
        title = { Text("选择提醒时间") }, text = { Column {
            Text("只调整提醒时间，保留截止时间。联网保存后重新同步本机提醒。")
            listOf("10m" to "10分钟后", "1h" to "1小时后", "tomorrow" to "明天此时").forEach { (preset, label) ->
                TextButton({ act { PersonalItemsSnoozeAction(api, item, personalSnoozeUntil(preset, Instant.now()))(); snoozing = null } }, enabled = !busy) { Text(label) }
            }
        } }) }
    // As with snoozing, the dialog closes only if the delete call returns without throwing;
    // otherwise the error appears on the screen behind it.
    deleting?.let { item -> AlertDialog(onDismissRequest = { deleting = null }, confirmButton = {
        TextButton(onClick = { act { PersonalItemsDeleteAction(api, item)(); deleting = null } }) { Text("删除") } },
        dismissButton = { TextButton(onClick = { deleting = null }) { Text("取消") } }, title = { Text("删除事项") }) }
    // Cancelling just closes the editor. A save closes it and bumps serial, so the list reloads
    // with the new revision.
    editor?.let { raw -> PersonalItemEditor(api, raw, onUnauthorized, { editor = null }) { editor = null; serial += 1 } }
}

@Composable
private fun PersonalItemEditor(api: CrmApi, raw: String, onUnauthorized: () -> Unit, onDismiss: () -> Unit, onSaved: () -> Unit) {
    // The item is parsed once per raw string. Every saveable field below is keyed on raw too, so
    // opening a different item resets the inputs instead of carrying over edits.
    val item = remember(raw) { JSONObject(raw) }
    var content by rememberSaveable(raw) { mutableStateOf(item.optString("content")) }
    var kind by rememberSaveable(raw) { mutableStateOf(item.optString("kind", "todo")) }
    // due and reminder are held as Beijing local strings in PersonalTime's format, and blank means
    // unset.
    var due by rememberSaveable(raw) { mutableStateOf(if (item.isNull("due_at")) "" else personalLocal(item.getString("due_at"))) }
    var reminder by rememberSaveable(raw) { mutableStateOf(if (item.isNull("remind_at")) "" else personalLocal(item.getString("remind_at"))) }
    var customerId by rememberSaveable(raw) { mutableStateOf(if (item.isNull("customer_id")) "" else item.getString("customer_id")) }
    var customerName by rememberSaveable(raw) { mutableStateOf(if (item.isNull("customer_name")) "" else item.getString("customer_name")) }
    var query by rememberSaveable(raw) { mutableStateOf("") }
    // Search candidates, busy and error are not saveable and start empty again after a
    // configuration change.
    var candidates by remember { mutableStateOf<List<CrmApi.Customer>>(emptyList()) }
    var details by rememberSaveable(raw) { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Each keystroke cancels the previous run. Candidates are cleared at once, queries under two
    // trimmed characters never search, and the remaining ones wait 350 ms before calling
    // listCustomers and keeping at most 10 results.
    LaunchedEffect(query) {
        candidates = emptyList()
        if (query.trim().length < 2) return@LaunchedEffect
        delay(350)
        try { candidates = withContext(Dispatchers.IO) { api.listCustomers(query) }.take(10)
        } catch (err: CancellationException) { throw err
        } catch (err: ApiException) { if (err.code == 401) onUnauthorized() else error = err.message
        } catch (err: Exception) { error = err.message }
    }
    // Dismissal is ignored while a save runs. Save starts from personalBody and overwrites the
    // edited fields, sending blank times or customer as JSON null so they are cleared on the
    // server. onSaved runs only after the call returns without throwing.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = { TextButton(enabled = content.isNotBlank() && !busy, onClick = {
            scope.launch { busy = true; try { withContext(Dispatchers.IO) { api.savePersonalItem(
                personalBody(item).put("content", content).put("kind", kind).put("due_at", personalInstant(due) ?: JSONObject.NULL)
                    .put("remind_at", personalInstant(reminder) ?: JSONObject.NULL).put("customer_id", customerId.takeIf(String::isNotBlank) ?: JSONObject.NULL),
            ) }; onSaved()
            } catch (e: ApiException) { if (e.code == 401) onUnauthorized() else error = e.message
            } catch (e: Exception) { error = e.message } finally { busy = false } } }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") } },
        title = { Text(if (item.has("revision")) "修改事项" else "记一件事") },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = spacedBy(8.dp)) {
            // Save stays disabled while the content is blank.
            OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth(), label = { Text("内容") }, minLines = 3)
            Row(verticalAlignment = Alignment.Top) { listOf("todo" to "待办", "memo" to "备忘", "reminder" to "提醒").forEach { (k, label) ->
                FilterChip(kind == k, { kind = k }, label = { Text(label) }) } }
            // Voice input always replaces the content text. It overrides the due time and the
            // customer only when it recognises them, and then expands the details section so the
            // change is visible. It never sets the reminder time. A recognised date (yyyy-MM-dd;
            // otherwise a warning comes) is due at the start of that Beijing day.
            TaskVoiceInput(api, emptyList<CrmApi.AssignableUser>(), !busy, onUnauthorized, true) { text, _, dueAt, customer, _ ->
                error = null
                content = text
                // atStartOfDay prints as "yyyy-MM-ddT00:00", the same 16-character form the time
                // pickers produce, so personalInstant can parse it. An unparsable dueAt leaves due
                // unchanged.
                runCatching { LocalDate.parse(dueAt) }.getOrNull()?.let { due = it.atStartOfDay().toString(); details = true }
                customer?.let { customerId = it.id; customerName = it.name; query = ""; details = true }
            }
            // The reminder is always visible, while the due time and the customer sit in a section
            // that can be collapsed.
            PersonalTime("提醒时间（北京）", reminder) { reminder = it }
            TextButton({ details = !details }) { Text(if (details) "收起截止与关联客户" else "添加截止时间或关联客户") }
            if (details) { PersonalTime("截止时间（北京）", due) { due = it }
                Text(if (customerId.isBlank()) "未关联客户" else "关联客户：$customerName")
                // Unlinking clears both the id and the name, so the save sends customer_id as
                // null.
                if (customerId.isNotBlank()) TextButton({ customerId = ""; customerName = "" }) { Text("取消关联") }
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("搜索客户") })
                // Picking a candidate also empties the query. That re-runs the search effect,
                // which clears the candidate list.
                candidates.forEach { candidate -> TextButton({ customerId = candidate.id; customerName = candidate.name; query = "" }) {
                    Text(candidate.name) } }
                Text("模糊候选需点击确认，最多显示10条；找不到时请缩小关键词。", style = MaterialTheme.typography.bodySmall) }
            Text("仅本人可见。联网同步到本机后可离线提醒；需允许通知，精准权限和省电设置会影响到达。其他设备修改需重新联网同步。", style = MaterialTheme.typography.bodySmall)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        } })
}
