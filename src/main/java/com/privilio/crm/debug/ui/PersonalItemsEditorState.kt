/*
 * Each invocation creates a new nullable string state whose starting value is null.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object PersonalItemsEditorState : () -> MutableState<String?> {
    override fun invoke() = mutableStateOf<String?>(null)
}
