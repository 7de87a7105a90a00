/*
 * Draws the standard Material 3 exposed-dropdown trailing icon from the current orderExpandedState
 * value, so the icon follows whether the dropdown is open; that API requires the experimental
 * opt-in.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OrderDropdownTrailingIcon(private val orderExpandedState: MutableState<Boolean>) :
    @Composable () -> Unit {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() = ExposedDropdownMenuDefaults.TrailingIcon(orderExpandedState.value)
}
