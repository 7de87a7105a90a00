/*
 * Fills the plans screen's LazyColumn in one of two modes, picked by whether a plan is selected: a
 * paged list of plans with actions and paging controls, or one plan's detail with items, text
 * fields, edit and review actions. Every piece of state is a MutableState handed in from outside
 * and passed on to the child composables, so they all read and write the same values. Editing and
 * reviewing are gated on the current user, the plan's owner and its status. The helpers below
 * render the detail header and the list paging footer.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope

/**
 * Holds every shared state and callback the screen needs, so a single instance can be passed as
 * the LazyColumn content lambda.
 */
internal class PlansScreenLazyListContent(
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val selected: MutableState<com.privilio.crm.debug.data.CrmApi.Plan?>,
    private val carryFrom: MutableState<String?>,
    private val creating: MutableState<Boolean>,
    private val api: CrmApi,
    private val page: MutableState<Int>,
    private val result: MutableState<com.privilio.crm.debug.data.CrmApi.PlanPage?>,
    private val scope: CoroutineScope,
    private val onUnauthorized: () -> Unit,
    private val summary: MutableState<String>,
    private val focus: MutableState<String>,
    private val items: MutableState<List<com.privilio.crm.debug.data.CrmApi.PlanItem>>,
    private val user: MutableState<com.privilio.crm.debug.data.CrmApi.CurrentUser?>,
    private val itemTitle: MutableState<String>,
    private val itemDue: MutableState<String>,
    private val itemStatus: MutableState<String>,
    private val itemResult: MutableState<String>,
    private val editing: MutableState<com.privilio.crm.debug.data.CrmApi.PlanItem?>,
    private val reviewing: MutableState<String?>,
    private val reviewNote: MutableState<String>,
    private val monthly: MutableState<Boolean>,
    private val start: MutableState<String>,
    private val end: MutableState<String>,
    private val title: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The status row comes first in both modes, so errors and messages stay visible whichever
        // mode is shown.
        lazyColumn.item { PlansStatusContent(error, message, busy)(this) }
        if (selected.value == null) {
            // The unauthorized callback is wrapped in a new lambda rather than passed directly.
            lazyColumn.item { PlansActionRowContent(busy, carryFrom, creating, api, page, result, scope, error, message) { onUnauthorized() }(this) }
            val planPage = result.value
            // Before any page has loaded, the result is null and the list shows no plan rows.
            val plans = planPage?.items ?: emptyList()
            // Every row gets a null content type, so all plan rows share one type for reuse. Row
            // keys are plan ids, which Compose requires to be unique within the list.
            lazyColumn.items(
                count = plans.size,
                key = { index -> plans[index].id },
                contentType = PlansItemsContentType({ null }, plans),
            ) { index ->
                PlanListItemContent(
                    index = index,
                    plans = plans,
                    busy = busy,
                    api = api,
                    selected = selected,
                    summary = summary,
                    focus = focus,
                    items = items,
                    scope = scope,
                    error = error,
                    message = message,
                ) { onUnauthorized() }
            }
            // Paging controls follow the plan rows.
            lazyColumn.item { PlanFooterList(result, page, busy) }
        } else {
            // A MutableState value cannot be smart-cast after the null check above, so it is read
            // again into a local; if it is null, the return stops adding items.
            val plan = selected.value ?: return
            // Only the owner may edit a plan that is still a draft or was sent back.
            val canEdit = plan.ownerId == user.value?.id && listOf("草稿", "已退回").contains(plan.status)
            // The header is shown to every viewer, whether or not they can edit.
            lazyColumn.item { PlanDetailHeader(plan, busy, summary, focus, items, error, selected) }
            // One snapshot of the items serves both the count and the key lambda, so both index
            // the same list.
            val planItems = items.value
            lazyColumn.items(
                count = planItems.size,
                key = { index -> planItems[index].id },
                contentType = PlansItemsContentType({ null }, planItems),
            ) { index ->
                PlanItemContent(
                    index = index,
                    items = planItems,
                    editable = canEdit,
                    itemTitle = itemTitle,
                    itemDue = itemDue,
                    itemStatus = itemStatus,
                    itemResult = itemResult,
                    busy = busy,
                    editing = editing,
                )
            }
            // The item editing row is added only when the current user may edit this plan.
            if (canEdit) {
                lazyColumn.item { with(PlanItemRow(busy, items, plan, editing, itemTitle, itemDue, itemStatus, itemResult, selected, summary, focus, error, api, message, page, result, reviewing, scope) { onUnauthorized() }) { invoke() } }
            }
            // The summary and focus fields are always shown, with canEdit passed in to decide
            // whether they can be edited.
            lazyColumn.item { with(SummaryField(canEdit, summary, busy)) { invoke() } }
            lazyColumn.item { with(FocusField(canEdit, focus, busy)) { invoke() } }
            if (canEdit) {
                lazyColumn.item { PlansScreenRowItem(busy, api, plan, items, summary, focus, selected, message, scope, error, { onUnauthorized() }, page, result, reviewing)(this) }
            }
            // The review action needs a manager who is not the owner and a plan whose status is
            // "待审核"; with no user loaded, the == true check yields false and the action is hidden.
            if (user.value?.isManager() == true && user.value?.id != plan.ownerId && plan.status == "待审核") {
                lazyColumn.item { PlanReviewAction(reviewNote, busy, reviewing) }
            }
            // The footer is added last, whatever the user may do with the plan.
            lazyColumn.item { PlanFooter(busy, plan, summary, focus, items, error, carryFrom, monthly, start, end, title, creating) }
        }
    }
}

/** The plan's period, owner and status, with a way back to the list that unsaved edits refuse. */
@Composable
private fun PlanDetailHeader(
    plan: CrmApi.Plan,
    busy: MutableState<Boolean>,
    summary: MutableState<String>,
    focus: MutableState<String>,
    items: MutableState<List<CrmApi.PlanItem>>,
    error: MutableState<String?>,
    selected: MutableState<CrmApi.Plan?>,
) {
    // Leaving the detail view clears the selection, which switches the screen back to list mode.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // If isPlanDirty finds unsaved changes, the click only sets the error text and the
        // selection stays, so edits are not dropped silently.
        TextButton(
            onClick = { if (isPlanDirty(summary.value, focus.value, items.value, plan)) error.value = "请先保存修改" else selected.value = null },
            enabled = !busy.value,
        ) { Text("返回列表") }
        // The weight makes this text fill the remaining width, which pushes the status badge to
        // the row's end.
        Text("${plan.periodStart} 至 ${plan.periodEnd} · ${plan.ownerName}", Modifier.weight(1f))
        StatusBadge(plan.status)
    }
}

/** Pages through the plan list; the last page is the one whose rows reach the total. */
@Composable
private fun PlanFooterList(result: MutableState<CrmApi.PlanPage?>, page: MutableState<Int>, busy: MutableState<Boolean>) {
    // For example, page 2 with pageSize 20 and total 35 gives 40 >= 35, so it is the last page.
    // With no result yet, the page also counts as last and the next button stays disabled.
    val last = result.value?.let { it.page * it.pageSize >= it.total } ?: true
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The button is enabled only above page 1, so it cannot move the page below 1.
        TextButton(onClick = { page.value -= 1 }, enabled = page.value > 1 && !busy.value) { Text("上一页") }
        Text("第 ${page.value} 页")
        TextButton(onClick = { page.value += 1 }, enabled = !last && !busy.value) { Text("下一页") }
    }
}
