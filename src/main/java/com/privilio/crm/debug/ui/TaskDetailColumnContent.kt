/*
 * Composable content for a transfer form made of a heading, an assignee dropdown, a reason field
 * and a row of two buttons. It owns no state: the caller holds busy, the menu flag, the chosen
 * assignee, the reason text and the panel flag, and this code reads and passes them on. The chosen
 * assignee, the reason, the API client, the task id and the detail, error, info, busy and panel
 * states all go to TransferSubmitAction, together with the caller's coroutine scope and
 * onUnauthorized. Each control reads a MutableState value during composition, so a change to any
 * of them redraws the form.
 */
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

/**
 * Every field is either caller-owned state or a value handed on unchanged to one of the child
 * callbacks built in invoke.
 */
internal class TaskDetailColumnContent(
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
) : @Composable (ColumnScope) -> Unit {
                /**
                 * Every control below reads busy.value, so while it is true the picker, the reason
                 * field and both buttons are all disabled together.
                 */
                @Composable
                override fun invoke(columnScope: ColumnScope) {
                    // The 12 dp padding and 10 dp spacing separate the heading, picker, reason
                    // field and button row.
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("\u8f6c\u4ea4\u7ed9\u5176\u4ed6\u8d1f\u8d23\u4eba", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        // The Box wraps both the button and the menu, so the DropdownMenu is
                        // placed relative to this full-width area.
                        Box(Modifier.fillMaxWidth()) {
                            // The button opens the menu and shows the current pick by name.
                            OutlinedButton(
                                OpenTransferMenu(transferMenuOpen),
                                Modifier.fillMaxWidth(),
                                enabled = !busy.value,
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = Color(0xFFEFF6FF),
                                    contentColor = Color(0xFF1D4ED8)
                                )
                            ) { TransferAssigneeLabel(transferAssignee)(this) }
                            // The menu shows only while transferMenuOpen is true;
                            // CloseTransferMenu is its dismiss callback, so closing from outside
                            // goes through it.
                            DropdownMenu(
                                transferMenuOpen.value,
                                CloseTransferMenu(transferMenuOpen)
                            ) { TransferMenuContent(assignees, record, transferAssignee, transferMenuOpen)(this) }
                        }
                        // The field shows transferReason, but each edit goes through
                        // TransferReasonFilter, which decides what is stored.
                        OutlinedTextField(
                            transferReason.value,
                            TransferReasonFilter(transferReason),
                            Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                            label = { Text("原因") },
                            minLines = 2
                        )
                        // Top alignment keeps both buttons lined up at their top edge even if
                        // their heights differ.
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // TransferSubmitAction receives both the inputs and the caller's
                            // detail, error, info, busy and transferOpen states; any writes to
                            // them are defined there.
                            Button(
                                TransferSubmitAction(scope, detail, transferAssignee, transferReason, error, busy, info, api, taskId, transferOpen, onUnauthorized),
                                Modifier.weight(1f),
                                enabled = !busy.value,
                                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFFEFF6FF),
                                    contentColor = Color(0xFF1D4ED8)
                                )
                            ) { Text("确定") }
                            // With weight 1f on both buttons the row splits evenly;
                            // CloseTransferPanel receives only transferOpen.
                            OutlinedButton(
                                CloseTransferPanel(transferOpen),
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
