/*
 * A row-scoped button label naming the pending file that a tap will remove.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RemovePendingImageLabel(
    private val file: SelectedTaskFile,
) {
    @Composable
    fun RowScope.Content() {
        Text("移除 · ${file.filename}")
    }
}
