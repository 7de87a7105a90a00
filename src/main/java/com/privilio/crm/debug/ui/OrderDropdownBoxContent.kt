/*
 * Fills an exposed dropdown box for choosing an order: a read-only field shows the current choice,
 * and a menu lists every work item in the shared list. The caller owns all three states. This code
 * only writes the chosen item and sets the open flag to false, so nothing here opens the menu.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.privilio.crm.debug.data.CrmApi

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.OrderDropdownBoxContent(
    order: MutableState<CrmApi.WorkItem?>,
    orders: MutableState<List<CrmApi.WorkItem>>,
    orderExpanded: MutableState<Boolean>
) {
    // Shows the chosen item's title, or empty text when nothing is chosen.
    // menuAnchor positions the menu under this field.
    OutlinedTextField(
        value = order.value?.title.orEmpty(),
        onValueChange = {},
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        readOnly = true,
        label = { Text("关联订单") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = orderExpanded.value) }
    )
    // Visibility follows the shared flag. The remembered dismiss handler only clears the flag, so
    // tapping outside closes the menu and keeps the current choice.
    ExposedDropdownMenu(
        expanded = orderExpanded.value,
        onDismissRequest = remember { { orderExpanded.value = false } }
    ) {
        orders.value.forEach { w ->
            val onClick = remember(w) { {
                order.value = w
                orderExpanded.value = false
            } }
            DropdownMenuItem(
                text = { Text(w.title) },
                onClick = onClick
            )
        }
    }
}
