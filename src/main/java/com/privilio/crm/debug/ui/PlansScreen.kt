/*
 * Two Compose screens backed by CrmApi. The first lists work plans, edits them, saves them and
 * moves them through submit, review and return. The second shows a page of operating signals and a
 * work overview, read-only. In the plan screen all state lives in remembered MutableState holders,
 * which the top-level helpers take as parameters. Server work goes through runPlanAction, and
 * every loaded plan goes through adoptPlan into editable copies. applyPlanAction refuses submit,
 * review and return while isPlanDirty sees unsaved edits; after a successful action it reloads the
 * plan and the list.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.unit.dp
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 工作计划（周/月）：列表、编辑与审核
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlansScreen(api: CrmApi, onBack: () -> Unit, onUnauthorized: () -> Unit = {}) {
    // Coroutines that runPlanAction starts here are cancelled only when the screen leaves
    // composition, not when a dialog closes or the page changes.
    val scope = rememberCoroutineScope()
    // One-based page number. Changing it restarts the LaunchedEffect below, and the 上一页 button
    // keeps it at 1 or more.
    val planPage = remember { mutableStateOf(1) }
    val plans = remember { mutableStateOf<CrmApi.PlanPage?>(null) }
    // The plan open for editing. Null hides the editor fields, the item buttons and both action
    // rows.
    val selected = remember { mutableStateOf<CrmApi.Plan?>(null) }
    val currentUser = remember { mutableStateOf<CrmApi.CurrentUser?>(null) }
    // Editable copies of the selected plan's summary and next focus. adoptPlan overwrites them on
    // every load, and isPlanDirty compares them with the plan.
    val summary = rememberSaveable { mutableStateOf("") }
    val nextFocus = rememberSaveable { mutableStateOf("") }
    // Locally edited items of the selected plan. The item dialog replaces entries here without
    // calling the server.
    val items = remember { mutableStateOf<List<CrmApi.PlanItem>>(emptyList()) }
    // True while a runPlanAction block runs. Most buttons, including those in the create and
    // review dialogs, are disabled meanwhile.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val showCreate = remember { mutableStateOf(false) }
    var newMonthly by rememberSaveable { mutableStateOf(false) }
    // The defaults are the current ISO week, Monday to Sunday, as yyyy-MM-dd strings. For example,
    // on a Wednesday, with(DayOfWeek.MONDAY) goes two days back and with(DayOfWeek.SUNDAY) four
    // days ahead.
    var newStart by rememberSaveable { mutableStateOf(OffsetDateTime.now().with(DayOfWeek.MONDAY).toLocalDate().toString()) }
    var newEnd by rememberSaveable { mutableStateOf(OffsetDateTime.now().with(DayOfWeek.SUNDAY).toLocalDate().toString()) }
    var newTitle by rememberSaveable { mutableStateOf("") }
    // Id of the plan whose open items a new plan should carry over, or null for a fresh plan. It
    // also picks the create dialog's title.
    var carrySource by remember { mutableStateOf<String?>(null) }
    // Item whose draft values are in the edit* fields. They are copied in when the item's button
    // is clicked.
    val editItem = remember { mutableStateOf<CrmApi.PlanItem?>(null) }
    var editTitle by rememberSaveable { mutableStateOf("") }
    var editDue by rememberSaveable { mutableStateOf("") }
    var editResult by rememberSaveable { mutableStateOf("") }
    var editStatus by rememberSaveable { mutableStateOf("todo") }

    // The effect is keyed on the page only, so paging reloads both the current user and that page.
    // The work runs in the screen scope through runPlanAction, not in the effect's own coroutine.
    LaunchedEffect(planPage.value) {
        runPlanAction(scope, busy, error, msg, onUnauthorized) {
            currentUser.value = withContext(Dispatchers.IO) { api.currentUser() }
            plans.value = withContext(Dispatchers.IO) { api.listPlans(planPage.value) }
        }
    }
    if (showCreate.value) {
        // Tapping outside the dialog does nothing while a create is in flight.
        AlertDialog(
            onDismissRequest = { if (!busy.value) showCreate.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        runPlanAction(scope, busy, error, msg, onUnauthorized) {
                            val detail = withContext(Dispatchers.IO) {
                                // The result of createPlan goes straight to getPlan, so the new
                                // plan opens with its full server state. The trimmed title is sent
                                // even for a weekly plan, where its field is hidden.
                                api.getPlan(api.createPlan(if (newMonthly) "monthly" else "weekly", newStart.trim(), newEnd.trim(), newTitle.trim(), carrySource))
                            }
                            // Selection, dialog close and carry reset all happen before the list
                            // reload. If that reload fails, the new plan stays open and the dialog
                            // stays closed.
                            adoptPlan(selected, summary, nextFocus, items, detail)
                            showCreate.value = false
                            carrySource = null
                            plans.value = withContext(Dispatchers.IO) { api.listPlans(planPage.value) }
                        }
                    },
                    enabled = !busy.value
                ) { Text("确认新建") }
            },
            dismissButton = { TextButton(onClick = { showCreate.value = false }, enabled = !busy.value) { Text("取消") } },
            title = { Text(if (carrySource == null) "新建计划" else "承接未完成事项") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Checkbox(checked = newMonthly, onCheckedChange = { checked ->
                            newMonthly = checked
                            if (checked) {
                                // Monthly range runs from day 1 through the day before next
                                // month's day 1. plusMonths may clamp the day, but
                                // withDayOfMonth(1) then lands on the 1st anyway. So in a 30-day
                                // month the end is day 30.
                                val today = OffsetDateTime.now()
                                newStart = today.withDayOfMonth(1).toLocalDate().toString()
                                newEnd = today.plusMonths(1).withDayOfMonth(1).minusDays(1).toLocalDate().toString()
                            } else {
                                // Unticking restores the current week and discards any dates that
                                // were typed.
                                newStart = OffsetDateTime.now().with(DayOfWeek.MONDAY).toLocalDate().toString()
                                newEnd = OffsetDateTime.now().with(DayOfWeek.SUNDAY).toLocalDate().toString()
                            }
                        })
                        Text("月计划（未勾选为周计划）")
                    }
                    // The dates are not parsed in this dialog. The trimmed strings go to
                    // createPlan as typed.
                    OutlinedTextField(value = newStart, onValueChange = { newStart = it }, label = { Text("计划开始日期") })
                    OutlinedTextField(value = newEnd, onValueChange = { newEnd = it }, label = { Text("计划结束日期") })
                    if (newMonthly) OutlinedTextField(value = newTitle, onValueChange = { newTitle = it }, label = { Text("计划名称（月）") })
                    // The dialog repeats the screen error, so a failed create is visible while the
                    // dialog stays open.
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
    val editing = editItem.value
    if (editing != null) {
        AlertDialog(
            onDismissRequest = { editItem.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        selected.value ?: return@TextButton
                        try {
                            // The parsed date is discarded; the parse only rejects a badly formed
                            // non-blank due date, which failAction then shows. A blank due
                            // date is accepted and stored as an empty string.
                            if (editDue.isNotBlank()) LocalDate.parse(editDue.trim())
                            val updated = editing.copy(
                                title = editTitle.trim(),
                                dueDate = editDue.trim(),
                                status = editStatus,
                                result = editResult.trim(),
                            )
                            // Items are matched by equality with the one opened, so every equal
                            // entry is replaced. The change stays local and makes isPlanDirty true
                            // until 保存 sends it.
                            items.value = items.value.map { if (it == editing) updated else it }
                            editItem.value = null
                        } catch (e: Exception) {
                            // A malformed due date lands here. The dialog stays open and shows the
                            // message below.
                            failAction(onUnauthorized, error, e)
                        }
                    }
                ) { Text("保存计划项") }
            },
            dismissButton = { TextButton(onClick = { editItem.value = null }) { Text("取消") } },
            title = { Text("计划项") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    OutlinedTextField(value = editTitle, onValueChange = { editTitle = it }, label = { Text("事项") })
                    OutlinedTextField(value = editDue, onValueChange = { editDue = it }, label = { Text("截止日期 YYYY-MM-DD") })
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        TextButton(onClick = {
                            editStatus = if (editStatus == "done") "todo" else "done"
                        }) { Text(if (editStatus == "done") "已完成" else "未完成") }
                    }
                    OutlinedTextField(value = editResult, onValueChange = { editResult = it }, label = { Text("结果") }, minLines = 2)
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
    // Holds "review" or "return" while the note dialog is open. applyPlanAction clears it once the
    // server has accepted the action.
    val reviewAction = remember { mutableStateOf<String?>(null) }
    var reviewNote by rememberSaveable { mutableStateOf("") }
    // Read once per composition, so the dialog and its confirm handler see the same non-null
    // action.
    val action = reviewAction.value
    if (action != null) {
        AlertDialog(
            onDismissRequest = { reviewAction.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        selected.value ?: return@TextButton
                        applyPlanAction(
                            selected,
                            summary,
                            nextFocus,
                            items,
                            error,
                            api,
                            msg,
                            planPage,
                            plans,
                            reviewAction,
                            busy,
                            scope,
                            onUnauthorized,
                            action,
                            reviewNote.trim(),
                        )
                    },
                    enabled = !busy.value && reviewNote.isNotBlank()
                ) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { reviewAction.value = null }, enabled = !busy.value) { Text("取消") } },
            title = { Text(if (action == "review") "审核报告" else "退回报告") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The confirm button stays disabled until this note has non-blank text.
                    OutlinedTextField(value = reviewNote, onValueChange = { reviewNote = it }, label = { Text("备注（必填）") }, minLines = 3)
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text("工作计划") }, navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
        })
    }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Error and message lines sit at the top of the list. runPlanAction clears both when
            // the next action starts.
            error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            msg.value?.let { item { Text(it) } }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { carrySource = null; showCreate.value = true }, enabled = !busy.value) { Text("新建计划") }
                    TextButton(
                        onClick = { refreshPlanList(api, planPage, plans, scope, busy, error, msg, onUnauthorized) },
                        enabled = !busy.value
                    ) { Text("刷新") }
                }
            }
            // Each plan on the page is a button that opens it, and a blank summary falls back to
            // the plan id. Opening another plan overwrites any unsaved local edits.
            plans.value?.let { page ->
                page.items.forEach { plan ->
                    item {
                        TextButton(onClick = { adoptPlan(selected, summary, nextFocus, items, plan) }, enabled = !busy.value) {
                            Text(plan.summary.ifBlank { "计划 ${plan.id}" })
                        }
                    }
                }
            }
            selected.value?.let { plan ->
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(value = summary.value, onValueChange = { summary.value = it }, label = { Text("总结") })
                        OutlinedTextField(value = nextFocus.value, onValueChange = { nextFocus.value = it }, label = { Text("下阶段重点") })
                    }
                }
                // A click copies the item's fields into the drafts before setting editItem, so the
                // dialog opens filled in.
                items.value.forEach { planItem ->
                    item {
                        TextButton(onClick = {
                            editTitle = planItem.title
                            editDue = planItem.dueDate
                            editStatus = planItem.status
                            editResult = planItem.result
                            editItem.value = planItem
                        }, enabled = !busy.value) { Text(planItem.title) }
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = {
                            runPlanAction(scope, busy, error, msg, onUnauthorized) {
                                val saved = withContext(Dispatchers.IO) {
                                    // The saved plan, fetched again, replaces local state, so after
                                    // saving the dirty check compares against what was saved.
                                    api.savePlan(plan, items.value, summary.value, nextFocus.value)
                                    api.getPlan(plan.id)
                                }
                                adoptPlan(selected, summary, nextFocus, items, saved)
                                msg.value = "已保存"
                            }
                        }, enabled = !busy.value) { Text("保存") }
                        // Submit sends an empty note and is refused while edits are unsaved.
                        TextButton(onClick = {
                            applyPlanAction(selected, summary, nextFocus, items, error, api, msg, planPage, plans, reviewAction, busy, scope, onUnauthorized, "submit")
                        }, enabled = !busy.value) { Text("提交") }
                        // Sets the carry-over source to this plan before opening the create
                        // dialog, which then shows the carry-over title.
                        TextButton(onClick = { carrySource = plan.id; showCreate.value = true }, enabled = !busy.value) { Text("承接") }
                        // The result of PlanImportTasksAction is passed as the click handler. It
                        // is built anew each time this row composes, from the same state holders
                        // that applyPlanAction takes.
                        TextButton(onClick = PlanImportTasksAction(selected, summary, nextFocus, items, error, api, msg, planPage, plans, reviewAction, scope, busy, onUnauthorized), enabled = !busy.value) { Text("导入任务") }
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The note is cleared before each review or return, so text never carries
                        // over from an earlier dialog.
                        TextButton(onClick = { reviewNote = ""; reviewAction.value = "review" }, enabled = !busy.value) { Text("审核") }
                        TextButton(onClick = { reviewNote = ""; reviewAction.value = "return" }, enabled = !busy.value) { Text("退回") }
                    }
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Either button changes the LaunchedEffect key, which reloads the user and the
                    // new page's list.
                    TextButton(onClick = { planPage.value -= 1 }, enabled = planPage.value > 1 && !busy.value) { Text("上一页") }
                    Text("第 ${planPage.value} 页")
                    TextButton(onClick = { planPage.value += 1 }, enabled = !busy.value) { Text("下一页") }
                }
            }
        }
    }
}

/** [handleError] with the fallback "操作失败". */
internal fun failAction(onUnauthorized: () -> Unit, error: MutableState<String?>, e: Exception) = handleError(onUnauthorized, error, e, "操作失败")

/**
 * Copies a plan into the selection and its editable fields. Afterwards isPlanDirty is false for
 * that plan until the user edits something.
 */
internal fun adoptPlan(
    selected: MutableState<CrmApi.Plan?>,
    summary: MutableState<String>,
    nextFocus: MutableState<String>,
    items: MutableState<List<CrmApi.PlanItem>>,
    plan: CrmApi.Plan,
) {
    selected.value = plan
    summary.value = plan.summary
    nextFocus.value = plan.nextFocus
    items.value = plan.items
}

/**
 * Sets busy and clears error and msg, then runs the block. Any exception goes to failAction, and
 * busy is cleared in finally even when the block throws. The function returns at once, since the
 * block runs in a new coroutine of scope.
 */
internal fun runPlanAction(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, msg: MutableState<String?>, onUnauthorized: () -> Unit, block: suspend () -> Unit) {
    scope.launch { busy.value = true; error.value = null; msg.value = null; try { block() } catch (e: Exception) { failAction(onUnauthorized, error, e) } finally { busy.value = false } }
}

/**
 * Reloads only the current page of the list. The selected plan and its local edits are left as
 * they are.
 */
internal fun refreshPlanList(
    api: CrmApi,
    planPage: MutableState<Int>,
    plans: MutableState<CrmApi.PlanPage?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    msg: MutableState<String?>,
    onUnauthorized: () -> Unit,
) {
    runPlanAction(scope, busy, error, msg, onUnauthorized) {
        plans.value = withContext(Dispatchers.IO) { api.listPlans(planPage.value) }
    }
}

// 本地编辑与已加载的计划不一致即视为未保存
internal fun isPlanDirty(summary: String, nextFocus: String, items: List<CrmApi.PlanItem>, plan: CrmApi.Plan): Boolean =
    summary != plan.summary || nextFocus != plan.nextFocus || items != plan.items

/**
 * Performs a workflow action on the selected plan. It first checks, synchronously, that a plan is
 * selected and has no unsaved edits. Then it asks the server to act, reloads the plan and reloads
 * the list.
 */
internal fun applyPlanAction(
    selected: MutableState<CrmApi.Plan?>,
    summary: MutableState<String>,
    nextFocus: MutableState<String>,
    items: MutableState<List<CrmApi.PlanItem>>,
    error: MutableState<String?>,
    api: CrmApi,
    msg: MutableState<String?>,
    planPage: MutableState<Int>,
    plans: MutableState<CrmApi.PlanPage?>,
    reviewAction: MutableState<String?>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    onUnauthorized: () -> Unit,
    action: String,
    note: String = "",
) {
    val plan = selected.value ?: return
    // A dirty plan sets the error directly, without going through runPlanAction. So msg keeps its
    // old value and nothing is sent to the server.
    if (isPlanDirty(summary.value, nextFocus.value, items.value, plan)) {
        error.value = "请先保存修改，再执行操作"
        return
    }
    runPlanAction(scope, busy, error, msg, onUnauthorized) {
        val result = withContext(Dispatchers.IO) { api.planAction(plan, action, note) }
        // The action has gone through, so the review dialog closes before the reloads below, and a
        // failed reload can't send it a second time. For "submit" no dialog is open.
        reviewAction.value = null
        val updated = withContext(Dispatchers.IO) { api.getPlan(plan.id) }
        adoptPlan(selected, summary, nextFocus, items, updated)
        // The message is the result's status field, or 操作成功 when that field is missing. The list
        // is reloaded last, so a failure there still leaves the updated plan shown.
        msg.value = result.optString("status", "操作成功"); plans.value = withContext(Dispatchers.IO) { api.listPlans(planPage.value) }
    }
}

// 风险分析只读概览
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnalysisScreen(api: CrmApi, onBack: () -> Unit, onUnauthorized: () -> Unit = {}) {
    // Controls whether the synthetic-data checkbox appears. It stays false until a load succeeds.
    var isManager by remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val data = remember { mutableStateOf<CrmApi.SignalPage?>(null) }
    val analysis = remember { mutableStateOf<CrmApi.WorkOverview?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    var page by remember { mutableStateOf(1) }
    var includeSynthetic by remember { mutableStateOf(false) }
    // Bumped by 刷新 only to restart the load effect with the same page and filter.
    var reloadKey by remember { mutableStateOf(0) }

    LaunchedEffect(page, reloadKey, includeSynthetic) {
        // Old results are cleared first, so a failed load never shows stale data.
        loading.value = true; error.value = null; data.value = null; analysis.value = null
        try {
            // The three calls run one after another in a single IO block. If any of them throws,
            // none of the results is kept.
            val triple = withContext(Dispatchers.IO) {
                Triple(api.currentUser().isManager(), api.listOperatingSignals(page, includeSynthetic), api.workOverview(includeSynthetic))
            }
            isManager = triple.first
            data.value = triple.second
            analysis.value = triple.third
        } catch (e: CancellationException) {
            // A superseded load is no error, and the load that replaced it owns the loading flag.
            throw e
        } catch (e: Exception) {
            // A 401 hands off to onUnauthorized and sets no error text. Other failures show their
            // message, or 加载失败 when the exception has none.
            if (e is ApiException && e.code == 401) {
                onUnauthorized()
            } else {
                error.value = e.message ?: "加载失败"
            }
        } finally {
            if (isActive) loading.value = false
        }
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text("风险分析概览") }, navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
        })
    }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (isManager) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Toggling the checkbox changes a key of the load effect, so the page
                        // reloads with or without synthetic data right away.
                        Checkbox(checked = includeSynthetic, onCheckedChange = { includeSynthetic = it })
                        Text("包含模拟数据")
                    }
                }
            }
            item {
                TextButton(onClick = { reloadKey++ }, enabled = !loading.value) { Text("刷新") }
            }
            if (loading.value) item { Text("加载中…") }
            error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            // Both results are shown with their toString output, with one row per signal.
            analysis.value?.let { overview -> item { Text(overview.toString()) } }
            data.value?.let { signals ->
                signals.items.forEach { signal -> item { Text(signal.toString()) } }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Either button changes the effect key and reloads. The page number stays 1 or
                    // more.
                    TextButton(onClick = { page-- }, enabled = page > 1 && !loading.value) { Text("上一页") }
                    Text("第 $page 页")
                    TextButton(onClick = { page++ }, enabled = !loading.value) { Text("下一页") }
                }
            }
        }
    }
}
