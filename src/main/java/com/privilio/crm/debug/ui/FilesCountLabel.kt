/*
 * Shows the attachment prompt with how many files are currently selected, out of five.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FilesCountLabel(
    private val files: MutableState<List<SelectedTaskFile>>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reads files.value, so the count updates whenever the list is replaced.
        Text("选择现场图片、视频或文档（${files.value.size}/5）")
    }
}
