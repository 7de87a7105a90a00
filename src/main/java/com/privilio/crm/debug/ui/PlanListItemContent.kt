/*
 * Renders one plan card from the list. On a tap it selects that plan and loads the full version
 * into the shared editor states, using the given scope. The card's summary fields fill in at once,
 * and on success the fetched plan then replaces selected, summary, focus and items. A 401 calls
 * onUnauthorized, and any other failure sets error.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PlanListItemContent(
    index: Int,
    plans: List<CrmApi.Plan>,
    busy: MutableState<Boolean>,
    api: CrmApi,
    selected: MutableState<CrmApi.Plan?>,
    summary: MutableState<String>,
    focus: MutableState<String>,
    items: MutableState<List<CrmApi.PlanItem>>,
    scope: CoroutineScope,
    error: MutableState<String?>,
    message: MutableState<String?>,
    onUnauthorized: () -> Unit,
) {
    // index must lie within plans, or this throws.
    val plan = plans[index]
    Card(Modifier.fillMaxWidth().clickable(enabled = !busy.value) {
        // The list entry's values show at once and items are cleared while the full plan loads;
        // busy blocks further clicks.
        selected.value = plan; summary.value = plan.summary; focus.value = plan.nextFocus; items.value = emptyList(); busy.value = true; error.value = null
        scope.launch {
            runCatching { api.getPlan(plan.id) }
                .onSuccess { selected.value = it; summary.value = it.summary; focus.value = it.nextFocus; items.value = it.items }
                .onFailure { e -> if (e is ApiException && e.code == 401) onUnauthorized() else error.value = e.message ?: "操作失败" }
            // Runs after either outcome, so clicks are enabled again.
            busy.value = false
        }
    }) { Column {
        // A blank title falls back by period type: monthly shows 月计划 and anything else shows 周计划;
        // the status badge follows the title, which takes the remaining width.
        Row(verticalAlignment = Alignment.CenterVertically) { Text(plan.title.ifBlank { if (plan.periodType == "monthly") "月计划" else "周计划" }, Modifier.weight(1f), fontWeight = FontWeight.SemiBold); StatusBadge(plan.status) }
        Text("${plan.periodStart} 至 ${plan.periodEnd}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The summary is cut to two lines with an ellipsis.
        Text(plan.summary.ifBlank { "暂无计划摘要" }, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text("v${plan.version} · 点计划行可动作或复制", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    } }
}
