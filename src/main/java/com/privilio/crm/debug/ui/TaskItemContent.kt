package com.privilio.crm.debug.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.privilio.crm.debug.data.CrmApi

class TaskItemContent(
    private val items: List<CrmApi.Task>,
    private val onOpen: (CrmApi.Task) -> Unit,
) {
    // Lazy list item content: one compact row per task, with a click callback remembered per task
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be below items.size, or this throws IndexOutOfBoundsException.
        val task = items[index]
        // Keyed on both, so the same lambda instance is reused until the task or callback changes.
        CompactTaskRow(task, remember(onOpen, task) { { onOpen(task) } })
    }
}
