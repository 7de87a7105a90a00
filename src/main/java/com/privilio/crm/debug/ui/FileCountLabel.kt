/*
 * Shows a row label that reads the shared file list state, so the count follows every list change.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FileCountLabel(
    private val files: MutableState<List<SelectedTaskFile>>
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // With three selected files the text ends in (3/5); the 5 is fixed text, not enforced
        // here.
        Text("上传完成图片、视频或文档（${files.value.size}/5）")
    }
}
