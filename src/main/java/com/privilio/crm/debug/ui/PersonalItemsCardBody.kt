/*
 * Renders one personal item, read from a JSONObject, as a padded column: a kind label, the
 * content, optional customer lines, any due and remind times, and a horizontally scrolling row of
 * buttons. Done and quick snooze run through act with the shared busy, error and serial holders.
 * Edit, custom snooze and delete only store the item in editor, snoozing or deleting state for
 * whoever observes it. While busy is true, every button is disabled. The completed flag picks the
 * done or reopen label, the value sent, and whether custom snooze shows.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.notifications.personalSnoozeUntil
import java.time.Instant

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Card content for one personal item: kind, text, customer, dates and the action buttons.
internal class PersonalItemsCardBody(
    private val item: JSONObject,
    private val busy: MutableState<Boolean>,
    private val api: CrmApi,
    private val completed: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val onUnauthorized: () -> Unit,
    private val error: MutableState<String?>,
    private val serial: MutableState<Int>,
    private val editor: MutableState<String?>,
    private val snoozing: MutableState<JSONObject?>,
    private val deleting: MutableState<JSONObject?>,
) {
    /**
     * Called with the parent ColumnScope; the with block makes that scope the receiver for the
     * card body.
     */
    @Composable
    operator fun invoke(target: ColumnScope) {
    with(target) {
            Column(modifier = Modifier.padding(12.dp)) {
                val itemKind = item.getString("kind")
                Text(
                    when (itemKind) {
                        "memo" -> "备忘"
                        "reminder" -> "提醒"
                        else -> "待办"
                    },
                    style = MaterialTheme.typography.labelMedium,
                )
                // Content is required here, because getString throws when the key is absent.
                Text(item.getString("content"))
                // isNull is true for a missing key or a JSON null, so the customer line is
                // skipped instead of getString throwing or reading "null".
                if (!item.isNull("customer_name") && item.getString("customer_name").isNotBlank()) {
                    Text(item.getString("customer_name"), style = MaterialTheme.typography.bodySmall)
                }
                // optBoolean yields false for a missing key, so the warning shows only when the
                // flag is explicitly true.
                if (item.optBoolean("customer_unavailable")) {
                    Text("关联客户已不可访问", style = MaterialTheme.typography.bodySmall)
                }
                // The list order fixes the display order, so the due time comes before the remind
                // time.
                for ((fieldName, zhLabel) in listOf("due_at" to "截止", "remind_at" to "提醒")) {
                    // Missing or null timestamps are skipped, so each of the two lines shows
                    // independently.
                    if (!item.isNull(fieldName)) {
                        val fieldValue = item.getString(fieldName)
                        // Every 'T' in the localized text becomes a space, turning an ISO-style
                        // date-time separator into a readable gap.
                        Text(
                            "$zhLabel：${personalLocal(fieldValue).replace('T', ' ')}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // Horizontal scrolling keeps up to five buttons on one line on narrow cards
                // instead of wrapping.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Sends the opposite of completed: in the open list it marks the item done,
                    // and in the completed list it reopens it.
                    TextButton(
                        onClick = markDoneAction(api, item, completed, scope, onUnauthorized, busy, error, serial),
                        enabled = !busy.value,
                    ) { markDoneLabel(completed) }
                    TextButton(
                        onClick = editAction(item, editor),
                        enabled = !busy.value,
                    ) { Text("编辑") }
                    // Quick snooze is offered only when reminder_unread is true.
                    if (item.optBoolean("reminder_unread")) {
                        TextButton(
                            onClick = snoozeAction(api, item, scope, onUnauthorized, busy, error, serial),
                            enabled = !busy.value,
                        ) { Text("延后") }
                    }
                    // Custom snooze is hidden in the completed view.
                    if (!completed.value) {
                        TextButton(
                            onClick = snoozeDialogAction(item, snoozing),
                            enabled = !busy.value,
                        ) { Text("自定") }
                    }
                    // Delete makes no API call here; it only records which item is pending.
                    TextButton(
                        onClick = deleteAction(item, deleting),
                        enabled = !busy.value,
                    ) { Text("删除") }
                }
            }
        }
    }
}

// The card's button actions over the shared state holders. Done and reopen follow the completed
// filter; the quick snooze takes the first preset, ten minutes.
private fun markDoneAction(api: CrmApi, item: JSONObject, completed: MutableState<Boolean>, scope: CoroutineScope, onUnauthorized: () -> Unit,
    busy: MutableState<Boolean>, error: MutableState<String?>, serial: MutableState<Int>): () -> Unit =
    { act(scope, onUnauthorized, busy, error, serial) { api.setPersonalItemDone(item, !completed.value) } }

@Composable
private fun markDoneLabel(completed: MutableState<Boolean>) = Text(if (completed.value) "重新打开" else "完成")

/**
 * Stores a JSON text snapshot, so later changes to the item object do not reach the editor value.
 */
private fun editAction(item: JSONObject, editor: MutableState<String?>): () -> Unit = { editor.value = item.toString() }

/**
 * Instant.now() runs inside the lambda, so the snooze time counts from the click, not from
 * composition.
 */
private fun snoozeAction(api: CrmApi, item: JSONObject, scope: CoroutineScope, onUnauthorized: () -> Unit,
    busy: MutableState<Boolean>, error: MutableState<String?>, serial: MutableState<Int>): () -> Unit =
    { act(scope, onUnauthorized, busy, error, serial, PersonalItemsSnoozeAction(api, item, personalSnoozeUntil("10m", Instant.now()))) }

/**
 * Stores the item object itself, not a copy.
 */
private fun snoozeDialogAction(item: JSONObject, snoozing: MutableState<JSONObject?>): () -> Unit = { snoozing.value = item }

private fun deleteAction(item: JSONObject, deleting: MutableState<JSONObject?>): () -> Unit = { deleting.value = item }
