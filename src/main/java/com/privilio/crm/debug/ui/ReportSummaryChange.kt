/*
 * Writes work-summary input into the report form's state, with a cap on length.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * 「工作总结」输入框 onValueChange 的实现类。长度上限 2000。
 */
internal class ReportSummaryChange(
    private val reportSummary: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Text up to 2000 characters is kept; for example, 2001 characters leaves the old summary
        // in place.
        if (v.length <= 2000) {
            reportSummary.value = v
        }
    }
}
