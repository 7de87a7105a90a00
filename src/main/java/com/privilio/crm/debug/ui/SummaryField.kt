/*
 * Draws a full-width text field of at least three lines inside a lazy list item, showing and
 * editing the shared summary state; each edit goes through SummaryChange, which cuts it to 6000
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

internal class SummaryField(
    private val editable: Boolean,
    private val summary: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // remember(summary) keeps one SummaryChange per state object across recompositions; the
        // field is disabled when the screen is not editable or while busy is true.
        OutlinedTextField(
            value = summary.value,
            onValueChange = remember(summary) { SummaryChange(summary) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("总结内容，最多 6000 字") },
            minLines = 3,
            enabled = editable && !busy.value,
        )
    }
}
