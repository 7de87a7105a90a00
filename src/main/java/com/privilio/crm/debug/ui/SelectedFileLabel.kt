package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Row content that reads selected.value during composition, so the label updates when the
 * selection changes.
 */
internal class SelectedFileLabel(
    private val selected: androidx.compose.runtime.MutableState<SelectedTaskFile?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Shows the chosen file's name, or a hint when nothing is selected yet
        Text(selected.value?.filename ?: "选择 PDF、Word、Excel 或图片")
    }
}
