/*
 * Icon button that calls onEdit on tap; as a RowScope extension it can only be called inside a
 * row.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CustomerEditButton(onEdit: () -> Unit, icon: @Composable () -> Unit) {
    IconButton(
        onClick = onEdit,
        content = icon,
    )
}
