/*
 * Chooses the submit button's text from the shared loading flag: the in-progress label while true,
 * the create-task label otherwise.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TaskCreateScreenButtonLabel(
    private val loading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            text = if (loading.value) "创建中…" else "创建任务",
        )
    }
}
