/*
 * Back button for the task screen: an icon button with a one-character glyph that runs onBack.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TaskDetailBackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) { Text("\u2039") }
    }
}
