/*
 * Renders a read-only assignee picker: a text field showing the chosen user's name anchors a
 * dropdown listing the users. Picking a user stores it and closes the menu. Its three
 * MutableStates (the selection, the open flag and the user list) are shared with the caller, which
 * reads the choice and fills the list. It must be invoked from an ExposedDropdownMenuBox's
 * content, since it needs that box's scope for menuAnchor and ExposedDropdownMenu.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.privilio.crm.debug.data.CrmApi

@OptIn(ExperimentalMaterial3Api::class)
internal class AssigneeDropdownBox(
    private val assignee: MutableState<CrmApi.AssignableUser?>,
    private val userExpanded: MutableState<Boolean>,
    private val users: MutableState<List<CrmApi.AssignableUser>>,
) {
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        // The value is empty until an assignee is picked. onValueChange ignores input because the
        // field is read-only, so only menu clicks change the text.
        OutlinedTextField(
            value = assignee.value?.name ?: "",
            onValueChange = {},
            modifier = with(scope) { Modifier.menuAnchor() }.fillMaxWidth(),
            readOnly = true,
            label = { assigneeLabel() },
            trailingIcon = { AssigneeTrailingIcon(userExpanded) },
        )
        scope.ExposedDropdownMenu(
            expanded = userExpanded.value,
            onDismissRequest = AssigneeDismissAction(userExpanded),
        ) {
            // Items follow the list's order. An empty list opens an empty menu.
            users.value.forEach { user ->
                DropdownMenuItem(
                    text = { AssignableUserItem(user) },
                    onClick = {
                        assignee.value = user
                        userExpanded.value = false
                    },
                )
            }
        }
    }
}

@Composable
private fun assigneeLabel() = Text("负责人")

/** Reading userExpanded.value here makes the icon recompose when the menu opens or closes. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AssigneeTrailingIcon(userExpanded: MutableState<Boolean>) = ExposedDropdownMenuDefaults.TrailingIcon(userExpanded.value)

/** Only closes the menu; the assignee keeps whatever was picked before. */
private class AssigneeDismissAction(private val userExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        userExpanded.value = false
    }
}

/** The name, and the job role when there is one. */
@Composable
private fun AssignableUserItem(user: CrmApi.AssignableUser) = Text(listOf(user.name, user.jobRole).filter { it.isNotBlank() }.joinToString(" · "))
