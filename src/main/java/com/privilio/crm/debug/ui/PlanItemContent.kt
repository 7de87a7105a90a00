/*
 * Draws one plan item as a card for a lazy list. A tap copies the item's title, due date, status
 * and result into the edit-form state. The tap also marks the item as being edited.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.PlanItemContent(
    index: Int,
    items: List<Any?>,
    editable: Boolean,
    itemTitle: androidx.compose.runtime.MutableState<String>,
    itemDue: androidx.compose.runtime.MutableState<String>,
    itemStatus: androidx.compose.runtime.MutableState<String>,
    itemResult: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    editing: androidx.compose.runtime.MutableState<com.privilio.crm.debug.data.CrmApi.PlanItem?>,
) {
    // The list must hold a PlanItem at this index; any other value makes the cast throw.
    val item = items[index] as com.privilio.crm.debug.data.CrmApi.PlanItem
    // Loads the tapped item into the edit form.
    val onClick: () -> Unit = remember(item, itemTitle, itemDue, itemStatus, itemResult) {
        {
            editing.value = item
            itemTitle.value = item.title
            itemDue.value = item.dueDate
            itemStatus.value = item.status
            itemResult.value = item.result
        }
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = editable && !busy.value, onClick = onClick),
    ) {
        Column { PlanItemCardContent(item = item) }
    }
}

/**
 * Shows the title, then the due date and status on one line.
 */
@Composable
private fun PlanItemCardContent(item: com.privilio.crm.debug.data.CrmApi.PlanItem) {
    Text(item.title)
    Text("截止 ${item.dueDate} · ${item.status}")
    // A blank result adds no third line.
    if (item.result.isNotBlank()) Text(item.result)
}
