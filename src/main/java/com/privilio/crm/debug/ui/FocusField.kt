/*
 * Draws a full-width text field of at least three lines inside a lazy list item, showing and
 * editing the shared focus state; each edit goes through FocusChange, which cuts it to 3000
 * characters.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class FocusField(
    private val editable: Boolean,
    private val focus: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // remember(focus) keeps one FocusChange per state object across recompositions; the field
        // is disabled when the screen is not editable or while busy is true.
        OutlinedTextField(
            value = focus.value,
            onValueChange = remember(focus) { FocusChange(focus) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("计划重点或备注，最多 3000 字") },
            minLines = 3,
            enabled = editable && !busy.value,
        )
    }
}
