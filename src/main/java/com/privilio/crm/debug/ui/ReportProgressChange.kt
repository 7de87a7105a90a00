package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * 报告表单 progress OutlinedTextField `onValueChange` 的类。
 *
 * 与其它 reportXxxChange 不同，progress 未限制长度。
 */
internal class ReportProgressChange(
    private val reportProgress: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Every value is stored, including empty input that clears the field.
        reportProgress.value = v
    }
}
