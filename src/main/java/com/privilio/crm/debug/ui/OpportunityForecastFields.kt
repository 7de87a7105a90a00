/*
 * Renders the optional sales-forecast inputs for an opportunity. Each control reads from and
 * writes straight into the mutable properties of the passed `fields` object, with no parsing or
 * validation. Amount, probability and close date stay as raw text, and currency is a code string
 * picked by chips. `enabled` greys out every control at once.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun OpportunityForecastFields(
    fields: OpportunityFields,
    enabled: Boolean = true,
) {
    Text("销售预测（选填，空白表示未知）")
    // Any typed text is accepted here, so non-numeric amounts reach `fields` unchanged.
    OutlinedTextField(fields.amount, { fields.amount = it },
        label = { Text("预估金额（元）") },
        modifier = Modifier.fillMaxWidth(), enabled = enabled)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // The empty code stands for an unknown currency. A chip is selected when `fields.currency`
        // equals its code, so exactly one chip shows selected only if the stored code is one of
        // these four. Tapping a selected chip reassigns the same code, so it cannot be toggled
        // off.
        listOf("" to "未知", "CNY" to "人民币", "USD" to "美元", "EUR" to "欧元")
            .forEach { (code, label) ->
                FilterChip(fields.currency == code, { fields.currency = code },
                    { Text(label) }, enabled = enabled)
            }
    }
    OutlinedTextField(fields.probability, { fields.probability = it },
        label = { Text("赢单概率（0-100）") },
        modifier = Modifier.fillMaxWidth(), enabled = enabled)
    OutlinedTextField(fields.closeDate, { fields.closeDate = it },
        label = { Text("预计关闭日期") },
        modifier = Modifier.fillMaxWidth(), enabled = enabled)
    // Input past 2000 characters is cut, so pasting 2500 characters keeps the first 2000. The
    // competition field below does the same.
    OutlinedTextField(fields.requirements, { fields.requirements = it.take(2000) },
        label = { Text("需求") }, minLines = 2,
        modifier = Modifier.fillMaxWidth(), enabled = enabled)
    OutlinedTextField(fields.competition, { fields.competition = it.take(2000) },
        label = { Text("竞争情况") }, minLines = 2,
        modifier = Modifier.fillMaxWidth(), enabled = enabled)
}
