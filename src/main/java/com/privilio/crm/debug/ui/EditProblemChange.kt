package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * edit 表单 problem OutlinedTextField `onValueChange` 的类。
 *
 * 超过 2000 字符的输入直接忽略，不写回 state。
 */
internal class EditProblemChange(
    private val editProblem: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Oversize input is dropped whole, not truncated; the field keeps its previous text.
        if (v.length <= 2000) {
            editProblem.value = v
        }
    }
}
