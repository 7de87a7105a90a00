/*
 * Renders the button that starts creating the next plan version after the current one. It writes
 * the new version's draft into the caller's state holders and sets the creating flag. The button
 * is disabled while the busy flag is set.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

import java.time.LocalDate

@Composable
internal fun PlanFooter(
    busy: MutableState<Boolean>,
    plan: CrmApi.Plan,
    summary: MutableState<String>,
    focus: MutableState<String>,
    items: MutableState<List<CrmApi.PlanItem>>,
    error: MutableState<String?>,
    carryFrom: MutableState<String?>,
    monthly: MutableState<Boolean>,
    start: MutableState<String>,
    end: MutableState<String>,
    title: MutableState<String>,
    creating: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            if (isPlanDirty(summary.value, focus.value, items.value, plan)) {
                error.value = "请先保存修改"
            } else {
                carryFrom.value = plan.id
                monthly.value = plan.periodType == "monthly"
                // The next period starts the day after the current one ends; periodEnd must be an
                // ISO date or parsing throws.
                val next = LocalDate.parse(plan.periodEnd).plusDays(1)
                start.value = next.toString()
                // If a period ends on the 31st, the next one starts on the 1st. A monthly period
                // then runs to that month's last day; any other period runs six days later.
                end.value = if (monthly.value) next.withDayOfMonth(next.lengthOfMonth()).toString() else next.plusDays(6).toString()
                title.value = "${next.monthValue}月客户经营计划"
                creating.value = true
            }
        },
        enabled = !busy.value,
    ) { Text("新建下一版") }
}
