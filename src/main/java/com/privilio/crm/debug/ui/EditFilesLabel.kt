package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * edit 表单「选择图片或文件」按钮的 Text label。
 *
 * 这是 OutlinedButton 的 RowScope content。
 * invoke 时按 [loadingFiles] 显示「正在读取附件…」vs "选择图片或文件（i/5）"。
 */
internal class EditFilesLabel(
    private val loadingFiles: MutableState<Boolean>,
    private val editFiles: MutableState<List<SelectedTaskFile>>,
) {
    @Composable
    fun RowScope.invoke() {
        // The loading text takes precedence over the count. The "/5" is only displayed here;
        // nothing in this class limits the list to five.
        Text(
            if (loadingFiles.value) {
                "正在读取附件…"
            } else {
                "选择图片或文件（${editFiles.value.size}/5）"
            },
        )
    }
}
