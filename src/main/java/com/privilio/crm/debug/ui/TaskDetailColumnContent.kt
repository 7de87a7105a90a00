package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Transfer-panel body for a Column. It only reads and writes the caller's state holders, so the
 * caller sees every change: selection, reason, busy, result messages and whether the panel is
 * open.
 */
private class TaskDetailColumnContent(
    private val busy: MutableState<Boolean>,
    private val transferMenuOpen: MutableState<Boolean>,
    private val transferAssignee: MutableState<CrmApi.AssignableUser?>,
    private val assignees: MutableState<List<CrmApi.AssignableUser>>,
    private val record: CrmApi.TaskDetail,
    private val transferReason: MutableState<String>,
    private val scope: CoroutineScope,
    private val detail: MutableState<CrmApi.TaskDetail?>,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>,
    private val api: CrmApi,
    private val taskId: String,
    private val transferOpen: MutableState<Boolean>,
    private val onUnauthorized: () -> Unit
) : @Composable ColumnScope.() -> Unit {
                @Composable
                override fun ColumnScope.invoke() {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("\u8f6c\u4ea4\u7ed9\u5176\u4ed6\u8d1f\u8d23\u4eba", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        Box(Modifier.fillMaxWidth()) {
                            // The button opens the menu and shows the current pick. The label and
                            // the success message both use the user's toString.
                            OutlinedButton(
                                { transferMenuOpen.value = true },
                                Modifier.fillMaxWidth(),
                                enabled = !busy.value,
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = Color(0xFFEFF6FF),
                                    contentColor = Color(0xFF1D4ED8)
                                )
                            ) { Text(transferAssignee.value?.toString() ?: "选择负责人") }
                            // The menu is shown while transferMenuOpen is true. Dismissing it or
                            // picking an item sets the flag back to false.
                            DropdownMenu(
                                transferMenuOpen.value,
                                { transferMenuOpen.value = false }
                            ) {
                                // Falls back to the record's source manager when no assignees are loaded
                                assignees.value.ifEmpty { listOfNotNull(record.customerSourceManager?.id?.let { CrmApi.AssignableUser(it, record.customerSourceManager.name) }) }
                                    .forEach { user ->
                                        DropdownMenuItem(
                                            text = { Text(user.toString()) },
                                            onClick = {
                                                transferAssignee.value = user
                                                transferMenuOpen.value = false
                                            }
                                        )
                                    }
                            }
                        }
                        OutlinedTextField(
                            transferReason.value,
                            { transferReason.value = it },
                            Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                            label = { Text("原因") },
                            minLines = 2
                        )
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Button(
                                {
                                    // Copied into a local so the null check smart-casts. The
                                    // coroutine then sends the assignee chosen at click time.
                                    val assigned = transferAssignee.value
                                    // Checked in order, so only one error shows. If either check
                                    // fails, no request is sent and busy stays false.
                                    when {
                                        assigned == null -> error.value = "请选要转交的负责人"
                                        transferReason.value.isBlank() -> error.value = "请填写原因"
                                        else -> scope.launch {
                                            // Busy disables every control here until the request
                                            // ends, which blocks a second submit. Old error and
                                            // info text is cleared first.
                                            busy.value = true
                                            error.value = null
                                            info.value = null
                                            runCatching {
                                                // The reason is trimmed before sending. The blank
                                                // check above means it is non-empty after trimming.
                                                api.transferTaskTo(taskId, assigned, transferReason.value.trim())
                                            }.onSuccess { updated ->
                                                detail.value = updated
                                                info.value = "已转交给 $assigned"
                                                // The panel closes only on success. After a failure
                                                // it stays open with the selection and reason kept
                                                // for a retry.
                                                transferOpen.value = false
                                            }.onFailure { failure ->
                                                if (failure is CrmSessionException) onUnauthorized() else error.value = failure.message
                                            }
                                            // Runs after either outcome, so the controls are
                                            // enabled again.
                                            busy.value = false
                                        }
                                    }
                                },
                                Modifier.weight(1f),
                                enabled = !busy.value,
                                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFFEFF6FF),
                                    contentColor = Color(0xFF1D4ED8)
                                )
                            ) { Text("确定") }
                            // Cancel only closes the panel. The chosen assignee and reason stay in
                            // state.
                            OutlinedButton(
                                { transferOpen.value = false },
                                Modifier.weight(1f),
                                enabled = !busy.value,
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = Color(0xFFEFF6FF),
                                    contentColor = Color(0xFF1D4ED8)
                                )
                            ) { Text("取消") }
                        }
                    }
                }
            }
