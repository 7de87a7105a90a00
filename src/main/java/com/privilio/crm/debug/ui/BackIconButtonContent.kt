/*
 * Wraps a back callback as a composable lambda that draws a back-arrow icon button, calling onBack
 * on tap. The auto-mirrored icon flips in right-to-left layouts.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackIconButtonContent(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            Icon(androidx.compose.material.icons.Icons.AutoMirrored.Default.ArrowBack, contentDescription = "返回")
        }
    }
}
