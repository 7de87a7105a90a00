/*
 * Starts a draft for a new plan item by putting a fresh item into editing and resetting the four
 * form fields to match it; nothing is sent to the api here.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import java.util.UUID

internal class PlanNewItemAction(
    private val plan: CrmApi.Plan,
    private val editing: MutableState<CrmApi.PlanItem?>,
    private val itemTitle: MutableState<String>,
    private val itemDue: MutableState<String>,
    private val itemStatus: MutableState<String>,
    private val itemResult: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The id is a random UUID string and the due date defaults to the plan's periodEnd; the
        // fields below are set to the same values, so the form matches the draft.
        editing.value = CrmApi.PlanItem(
            id = UUID.randomUUID().toString(),
            title = "",
            status = "未开始",
            dueDate = plan.periodEnd,
            result = "",
        )
        itemTitle.value = ""
        itemDue.value = plan.periodEnd
        itemStatus.value = "未开始"
        itemResult.value = ""
    }
}
