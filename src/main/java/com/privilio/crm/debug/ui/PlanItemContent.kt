package com.privilio.crm.debug.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.launch

@Composable
internal fun AdaptScope.PlanItemContent(index: Int) {
    val plan = plans[index]
    Card(Modifier.fillMaxWidth().clickable(enabled = !busy) {
        // The list entry's values show at once and items are cleared while the full plan loads;
        // busy blocks further clicks.
        selected = plan; summary = plan.summary; focus = plan.monthlyFocus; items = emptyList(); busy = true; error = ""
        coroutineScope.launch {
            runCatching { api.getPlan(plan.id) }
                .onSuccess { selected = it; summary = it.summary; focus = it.monthlyFocus; items = it.items }
                .onFailure { e -> if (e is CrmApi.UnauthorizedException) onUnauthorized() else error = e.authMessage() }
            // Runs after either outcome, so clicks are enabled again.
            busy = false
        }
    }) { Content {
        Row(verticalAlignment = Alignment.CenterVertically) { Text(plan.periodLabel, Modifier.weight(1f), fontWeight = FontWeight.SemiBold); StatusChip(plan.status) }
        Text("${plan.periodStart} 至 ${plan.periodEnd}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(plan.summary.ifBlank { "暂无计划摘要" }, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Keeps only the date part of an ISO timestamp; text without a T shows whole.
        Text("v${plan.version} · 更新 ${plan.updatedAt.substringBefore("T")} · 点计划行可动作或复制", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    } }
}
