/*
 * Draws an icon button that calls the supplied back callback, shows the given icon, and takes its
 * enabled state from the shared loading flag.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Back button, disabled while the task is being created.
internal class TaskCreateScreenBackButton(
    private val onBack: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val icon: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            enabled = !loading.value,
            content = icon,
        )
    }
}
