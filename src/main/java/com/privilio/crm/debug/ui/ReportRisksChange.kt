/*
 * Writes risk input into the report form's state and ignores any value that is too long.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * 「风险点」输入框 onValueChange 的实现类。长度上限 1000。
 */
internal class ReportRisksChange(
    private val reportRisks: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // A change that makes the text 1001 characters is dropped whole.
        if (v.length <= 1000) {
            reportRisks.value = v
        }
    }
}
