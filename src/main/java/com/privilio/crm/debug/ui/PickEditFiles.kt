package com.privilio.crm.debug.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * edit 表单「选择图片或文件」OutlinedButton 的 onClick，启动 edit file picker。
 *
 * 调用时让系统文件选择器接受任意 mime 类型。
 */
internal class PickEditFiles(
    private val editFilePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        editFilePicker.launch(arrayOf("*/*"))
    }
}
