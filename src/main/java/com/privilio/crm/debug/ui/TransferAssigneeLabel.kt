/*
 * Renders the text of the new-assignee picker used when transferring a task.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

internal class TransferAssigneeLabel(
    private val transferAssignee: MutableState<CrmApi.AssignableUser?>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Shows the chosen user's name. While no assignee is picked, it shows a fixed prompt
        // string instead.
        Text(transferAssignee.value?.name ?: "\u9009\u62e9\u65b0\u8d1f\u8d23\u4eba")
    }
}
