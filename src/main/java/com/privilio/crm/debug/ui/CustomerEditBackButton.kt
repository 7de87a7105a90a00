/*
 * Draws a back-arrow icon button that runs the supplied callback when tapped.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class CustomerEditBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    fun Content() {
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.Filled.ArrowBack, contentDescription = null) },
        )
    }
}
