/*
 * Fills a dropdown menu with transfer targets from shared assignee state, leaving out whoever the
 * record is currently assigned to. Each item shows the user's name, and when the user cannot take
 * tasks it also shows a permission note and the item is disabled. Picking an item writes that user
 * to the shared selection state and then closes the menu.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.privilio.crm.debug.data.CrmApi

internal class TransferMenuContent(
    private val assignees: MutableState<List<CrmApi.AssignableUser>>,
    private val record: CrmApi.TaskDetail,
    private val transferAssignee: MutableState<CrmApi.AssignableUser?>,
    private val transferMenuOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The current assignee is not offered as a transfer target.
        assignees.value
            .filter { it.id != record.assignedTo }
            .forEach { assignee ->
                DropdownMenuItem(
                    text = {
                        val label = if (assignee.taskAssignable) {
                            assignee.name
                        } else {
                            // A blank permission note falls back to a fixed label, so a disabled
                            // item always shows some reason next to the name.
                            val reason = assignee.taskPermissionNote.ifBlank { "不可分派" }
                            "${assignee.name} · $reason"
                        }
                        Text(label)
                    },
                    onClick = remember(assignee) {
                        {
                            transferAssignee.value = assignee
                            transferMenuOpen.value = false
                        }
                    },
                    enabled = assignee.taskAssignable,
                )
            }
    }
}
