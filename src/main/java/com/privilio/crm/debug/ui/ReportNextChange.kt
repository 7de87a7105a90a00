/*
 * Writes next-step plan input into the report form's state, with a cap on length.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * 「下一步计划」输入框 onValueChange 的实现类。长度上限 1000。
 */
internal class ReportNextChange(
    private val reportNext: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Text over 1000 characters is dropped, and the earlier value stays.
        if (v.length <= 1000) {
            reportNext.value = v
        }
    }
}
