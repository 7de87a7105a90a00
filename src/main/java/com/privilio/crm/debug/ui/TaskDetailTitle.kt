/*
 * Shows the task's title in the screen header.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

internal class TaskDetailTitle(private val detail: MutableState<CrmApi.TaskDetail?>) {
    @Composable
    operator fun invoke() {
        // Uses one fixed label both when no detail is loaded and when the title is blank.
        Text(detail.value?.title?.ifBlank { "任务详情" } ?: "任务详情")
    }
}
