package com.privilio.crm.debug.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope

internal class PlansScreenLazyListContent(
    private val error: MutableState<String>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val selected: MutableState<com.privilio.crm.debug.data.CrmApi.Plan?>,
    private val carryFrom: MutableState<String>,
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
    private val reviewing: MutableState<String>,
    private val reviewNote: MutableState<String>,
    private val monthly: MutableState<Boolean>,
    private val start: MutableState<String>,
    private val end: MutableState<String>,
    private val title: MutableState<String>,
) : (LazyListScope) -> Unit {
    /**
     * A null selection shows the paged plan list; otherwise the selected plan's detail and items
     * are shown.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { PlanHeader(error, message, busy) }
        if (selected.value == null) {
            lazyColumn.item { PlanCreateForm(busy, carryFrom, creating, api, page, result, scope, error, message) { onUnauthorized() } }
            val planPage = result.value
            // With no page loaded yet, no plan rows appear, but the create form and footer still
            // do.
            val plans = planPage?.items ?: emptyList()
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
            lazyColumn.item { PlanFooterList(result, page, busy) }
        } else {
            // Reads the selection again so plan is non-null below; it returns early if the
            // selection is null.
            val plan = selected.value ?: return
            // Only the owner may edit a plan that is still a draft or was sent back.
            val canEdit = plan.ownerId == user.value?.id && listOf("草稿", "已退回").contains(plan.status)
            lazyColumn.item { PlanDetailHeader(plan, busy, summary, focus, items, error, selected) }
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
            // Item edit actions appear only when canEdit is true; otherwise the rows stay
            // read-only.
            if (canEdit) {
                lazyColumn.item { PlanEditActions(busy, items, plan, editing, itemTitle, itemDue, itemStatus, itemResult, selected, summary, focus, error, api, message, page, result, reviewing, scope) { onUnauthorized() } }
            }
            // Summary and focus fields are always shown, and canEdit decides whether they accept
            // input.
            lazyColumn.item { PlanSummaryField(canEdit, summary, busy) }
            lazyColumn.item { PlanFocusField(canEdit, focus, busy) }
            if (canEdit) {
                lazyColumn.item { PlanSubmitActions(busy, api, plan, items, summary, focus, selected, message, scope, error, { onUnauthorized() }, page, result, reviewing) }
            }
            // A null user counts as not a manager, and an owner never sees the review action on
            // their own plan.
            if (user.value?.isManager == true && user.value?.id != plan.ownerId && plan.status == "待审核") {
                lazyColumn.item { PlanReviewAction(reviewNote, busy, reviewing) }
            }
            lazyColumn.item { PlanFooter(busy, plan, summary, focus, items, error, carryFrom, monthly, start, end, title, creating) }
        }
    }
}
