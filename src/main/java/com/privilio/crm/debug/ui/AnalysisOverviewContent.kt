/*
 * Shows a work overview as a list item: a title, the overdue task count, then one line per totals
 * entry. Each total is divided by 100 and formatted with two decimals, so 12345 prints as 123.45.
 * The default locale picks the decimal separator.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.privilio.crm.debug.data.CrmApi

internal class AnalysisOverviewContent(
    private val current: CrmApi.WorkOverview,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(itemScope: LazyItemScope) {
        itemScope.run {
            Text(
                "经营概览",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text("逾期任务 ${current.overdueTasks} 项")
            // Totals are stored in cents.
            current.totals.forEach { (name, money) ->
                Text("$name：${"%.2f".format(money / 100.0)}")
            }
        }
    }
}
