/*
 * Renders a row of two buttons for a plan being edited: one saves the current edits, the other
 * submits the plan. Saving runs inside runPlanAction, which receives the shared busy, error and
 * message states and the unauthorized callback. It writes the plan on the IO dispatcher, then
 * re-reads it by id, and adoptPlan copies the result into selected, summary, focus and items.
 * Submitting is handed wholly to applyPlanAction with the action string "submit". Both buttons are
 * disabled while busy is true.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 计划编辑页的操作行：保存当前修改，或提交计划。
 */
internal class PlansScreenRowItem(
    private val busy: MutableState<Boolean>,
    private val api: CrmApi,
    private val plan: CrmApi.Plan,
    private val items: MutableState<List<CrmApi.PlanItem>>,
    private val summary: MutableState<String>,
    private val focus: MutableState<String>,
    private val selected: MutableState<CrmApi.Plan?>,
    private val message: MutableState<String?>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val onUnauthorized: () -> Unit,
    private val page: MutableState<Int>,
    private val result: MutableState<CrmApi.PlanPage?>,
    private val reviewing: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Button(
                onClick = {
                    runPlanAction(scope, busy, error, message, onUnauthorized) {
                        withContext(Dispatchers.IO) {
                            // The values of items, summary and focus are read when the button is
                            // clicked, so the save sends whatever is being edited at that moment.
                            api.savePlan(
                                plan,
                                items.value,
                                summary.value,
                                focus.value,
                            )
                        }
                        // 保存后重新拉取计划，以服务器返回的内容为准更新本地状态。
                        val saved = withContext(Dispatchers.IO) { api.getPlan(plan.id) }
                        adoptPlan(selected, summary, focus, items, saved)
                        // This runs only after both the save and the re-read have returned; if
                        // either throws, the block stops before the message is set.
                        message.value = "已保存"
                    }
                },
                enabled = !busy.value,
            ) {
                Text("保存")
            }
            TextButton(
                onClick = {
                    applyPlanAction(
                        selected, summary, focus, items, error, api, message, page, result,
                        reviewing, busy, scope, onUnauthorized, "submit",
                    )
                },
                enabled = !busy.value,
            ) {
                Text("提交")
            }
        }
    }
}
