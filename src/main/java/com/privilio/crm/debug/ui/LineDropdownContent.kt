/*
 * Renders one menu item per order line, labelled with the pair's second value. Picking an item
 * stores that whole pair as the selection and closes the menu.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun ColumnScope.LineDropdownContent(
    orderLines: MutableState<List<Pair<String, String>>>,
    orderLine: MutableState<Pair<String, String>?>,
    lineExpanded: MutableState<Boolean>
) {
    orderLines.value.forEach { line ->
        val onClick = remember(line) { {
            orderLine.value = line
            lineExpanded.value = false
        } }
        DropdownMenuItem(
            text = { Text(line.second) },
            onClick = onClick
        )
    }
}
