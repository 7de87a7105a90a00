/*
 * Wraps a back-arrow icon button as a composable lambda, so it can fill a `@Composable () -> Unit`
 * slot; a click calls onBack.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class AnalysisBackButtonContent(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        IconButton(onClick = onBack) {
            // The description labels the icon for screen readers.
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
        }
    }
}
