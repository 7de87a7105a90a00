/*
 * Draws one customer-pool row from a JSON item as a composable lambda that the caller runs inside
 * a ColumnScope container. The selection checkbox edits the shared set of selected ids and locks
 * while busy.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * One pool row: a managers' selection box in the pool, then name, company and renewal risk.
 */
internal class CustomerPoolItemCardContent(
    private val item: JSONObject,
    private val manager: MutableState<Boolean>,
    private val mode: MutableState<String>,
    private val selected: MutableState<Set<String>>,
    private val busy: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val id = item.getString("id")
        Row(Modifier.padding(12.dp)) {
            // The checkbox appears only for managers, and only in pool mode.
            if (manager.value && mode.value == "pool") {
                // Checking adds the id and unchecking removes it, building a new set each time:
                // with {a} selected, checking b gives {a, b}.
                Checkbox(selected.value.contains(id), { selected.value = if (it) selected.value + id else selected.value - id }, enabled = !busy.value)
            }
            Column {
                // optString shows empty text when a field is missing, while getString for the id
                // throws instead.
                Text(item.optString("name"))
                Text(item.optString("company"))
                Text(item.optString("renew_risk_label"))
            }
        }
    }
}
