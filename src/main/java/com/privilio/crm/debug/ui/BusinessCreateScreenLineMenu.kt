/*
 * Draws a read-only text field with a dropdown for choosing one order line, while the caller's
 * MutableState objects hold the selection, the open flag and the list of choices. Each line is a
 * pair whose second element is the text shown both in the menu and in the field. Choosing an item
 * stores the whole pair and closes the menu. The function must run inside an
 * ExposedDropdownMenuBox scope, because it relies on that scope's menuAnchor and
 * ExposedDropdownMenu.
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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.BusinessCreateScreenLineMenu(
    orderLineState: MutableState<Pair<String, String>?>,
    lineExpandedState: MutableState<Boolean>,
    orderLinesState: MutableState<List<Pair<String, String>>>
) {
    val selectedOrderLine = orderLineState.value
    // With nothing selected, the field shows an empty string rather than null text.
    val lineText = if (selectedOrderLine == null) "" else selectedOrderLine.second
    OutlinedTextField(
        value = lineText,
        onValueChange = { _ -> },
        readOnly = true,
        label = { Text("订单行") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = lineExpandedState.value) },
        modifier = Modifier.menuAnchor().fillMaxWidth()
    )
    ExposedDropdownMenu(
        expanded = lineExpandedState.value,
        onDismissRequest = remember { { lineExpandedState.value = false } },
        content = {
            orderLinesState.value.forEach { line ->
                DropdownMenuItem(
                    text = { Text(line.second) },
                    onClick = {
                        orderLineState.value = line
                        lineExpandedState.value = false
                    }
                )
            }
        }
    )
}
