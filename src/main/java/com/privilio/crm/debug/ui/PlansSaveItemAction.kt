/*
 * Checks the edited fields against the selected plan and, if all pass, puts the updated item into
 * the shared list and closes the editor; any failure goes to failAction and leaves list and editor
 * unchanged.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import java.time.LocalDate

private class PlansSaveItemAction(
    private val item: CrmApi.PlanItem,
    private val selected: MutableState<CrmApi.Plan?>,
    private val itemDue: MutableState<String>,
    private val itemTitle: MutableState<String>,
    private val itemStatus: MutableState<String>,
    private val itemResult: MutableState<String>,
    private val items: MutableState<List<CrmApi.PlanItem>>,
    private val editing: MutableState<CrmApi.PlanItem?>,
    private val error: MutableState<String?>,
    private val onUnauthorized: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        try {
            // Throws if no plan is selected, and the catch below reports it through failAction.
            val plan = selected.value!!
            val due = LocalDate.parse(itemDue.value)
            // Both ends are inclusive, so a due date equal to periodStart or periodEnd passes.
            require(due >= LocalDate.parse(plan.periodStart) && due <= LocalDate.parse(plan.periodEnd)) {
                "事项期限须在计划周期内"
            }
            require(itemTitle.value.isNotBlank()) { "请填写标题" }
            // A result is required only for these three statuses; any other status may save with
            // an empty result.
            require(itemStatus.value !in listOf("已完成","受阻","已取消") || itemResult.value.isNotBlank()) { "请填写结果或原因" }
            val updated = item.copy(title = itemTitle.value, dueDate = itemDue.value, status = itemStatus.value, result = itemResult.value)
            // Replaces the entry with the same id in place, or appends it if none exists, so an
            // item is never added twice.
            items.value = if (items.value.any { it.id == item.id }) items.value.map { if (it.id == item.id) updated else it } else items.value + updated
            editing.value = null
            error.value = null
        } catch (e: Exception) {
            failAction(onUnauthorized, error, e)
        }
    }
}
