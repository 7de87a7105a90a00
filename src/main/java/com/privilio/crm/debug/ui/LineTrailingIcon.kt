/*
 * Draws the standard dropdown arrow for the line menu. It reads the shared flag, so the arrow
 * shows whether the menu is open.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LineTrailingIcon(lineExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = lineExpanded.value)
}
