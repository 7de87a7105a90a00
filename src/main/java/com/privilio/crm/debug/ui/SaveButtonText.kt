/*
 * Builds the content for the save button's row, a label that switches to a saving text while the
 * flag is true.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun saveButtonText(
    saving: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    Text(if (saving.value) "保存中…" else "保存客户资料")
}

/**
 * Reads the busy flag while composing, so the label recomposes each time the flag changes.
 */
@Composable
private fun RowScope.SaveButtonText(busy: MutableState<Boolean>) {
    Text(if (busy.value) "\u4fdd\u5b58\u4e2d\u2026" else "\u4fdd\u5b58")
}
