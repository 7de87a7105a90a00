/*
 * Writes edit-form next-action input into its state, with a cap on length.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * edit 表单 nextAction OutlinedTextField `onValueChange` 的类。长度上限 500。
 */
internal class EditNextActionChange(
    private val editNextAction: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // A change that would make the text 501 characters is dropped whole, so the field keeps
        // its old text.
        if (v.length <= 500) {
            editNextAction.value = v
        }
    }
}
