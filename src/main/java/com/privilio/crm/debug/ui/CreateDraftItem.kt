package com.privilio.crm.debug.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import java.time.LocalDate

@Composable
internal fun AdaptScope.CreateDraftItem() {
    TextButton(
        onClick = {
            if (dirty(plan)) {
                // A follow-up version is only created from a saved plan; unsaved edits block it.
                error = "请先保存修改"
            } else {
                carryFrom = plan.id
                monthly = plan.periodType == "monthly"
                // The next period starts the day after periodEnd and runs to that month's last day
                // when monthly, otherwise seven days.
                val next = LocalDate.parse(plan.periodEnd).plusDays(1)
                start = next.toString()
                end = if (monthly) next.withDayOfMonth(next.lengthOfMonth()).toString() else next.plusDays(6).toString()
                title = "${next.monthValue}月客户经营计划"
                creating = true
            }
        },
        enabled = !busy,
    ) { Text("新建下一版") }
}
