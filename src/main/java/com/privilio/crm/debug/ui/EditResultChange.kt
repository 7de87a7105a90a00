/*
 * Writes edit-form result input into its state and drops any value that is too long.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * edit 表单 result OutlinedTextField `onValueChange` 的类。长度上限 2000。
 */
internal class EditResultChange(
    private val editResult: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // For example, pasting 2001 characters leaves the earlier value unchanged.
        if (v.length <= 2000) {
            editResult.value = v
        }
    }
}
