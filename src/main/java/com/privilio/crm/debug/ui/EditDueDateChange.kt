/*
 * Holds the edit form's due-date state and writes each typed value back to it.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * edit 表单截止日期 OutlinedTextField `onValueChange` 的类。
 */
internal class EditDueDateChange(
    private val editDueDate: MutableState<String>,
) : (String) -> Unit {
    /**
     * No length check or date parsing happens here; any text is stored as is.
     */
    override fun invoke(v: String) {
        editDueDate.value = v
    }
}
