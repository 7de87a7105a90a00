/*
 * Wraps a caller-supplied icon in a Material icon button that calls onBack when tapped.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun CustomerBackButton(onBack: () -> Unit, icon: @Composable () -> Unit) {
    IconButton(
        onClick = onBack,
        content = icon,
    )
}
