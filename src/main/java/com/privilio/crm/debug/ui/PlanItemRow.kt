/*
 * Draws the action row for a plan's item list, with one button that opens a blank draft item
 * through PlanNewItemAction and one that runs the import-tasks plan action through
 * PlanImportTasksAction. The row holds no state of its own and only passes on the shared screen
 * state it receives. Both buttons are disabled while busy is true.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope

internal class PlanItemRow(
    private val busy: MutableState<Boolean>,
    private val items: MutableState<List<CrmApi.PlanItem>>,
    private val plan: CrmApi.Plan,
    private val editing: MutableState<CrmApi.PlanItem?>,
    private val itemTitle: MutableState<String>,
    private val itemDue: MutableState<String>,
    private val itemStatus: MutableState<String>,
    private val itemResult: MutableState<String>,
    private val selected: MutableState<CrmApi.Plan?>,
    private val summary: MutableState<String>,
    private val focus: MutableState<String>,
    private val error: MutableState<String?>,
    private val api: CrmApi,
    private val message: MutableState<String?>,
    private val page: MutableState<Int>,
    private val result: MutableState<CrmApi.PlanPage?>,
    private val reviewing: MutableState<String?>,
    private val scope: CoroutineScope,
    private val onUnauthorized: () -> Unit,
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Adding is only allowed while fewer than 50 items exist.
            TextButton(onClick = PlanNewItemAction(plan, editing, itemTitle, itemDue, itemStatus, itemResult), enabled = !busy.value && items.value.size < 50) { Text("新增条目") }
            // PlanImportTasksAction takes scope before busy, but it passes them to applyPlanAction
            // in the order busy, scope.
            TextButton(onClick = PlanImportTasksAction(selected, summary, focus, items, error, api, message, page, result, reviewing, scope, busy, onUnauthorized), enabled = !busy.value) { Text("导入任务") }
        }
    }
}
