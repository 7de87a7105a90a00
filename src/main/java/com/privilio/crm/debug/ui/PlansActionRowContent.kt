/*
 * Shows the plan list's top action row with a create button and a refresh button. The create
 * button runs a `ResetCarryAction` on the carry and creating state. The refresh button runs a
 * `RefreshPlansAction`, which passes the api, paging, result, busy, error, message and
 * unauthorized callback state on to `refreshPlanList`. Both buttons read `busy`, so a change to it
 * updates them both.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.privilio.crm.debug.data.CrmApi

internal class PlansActionRowContent(
    private val busy: MutableState<Boolean>,
    private val carryFrom: MutableState<String?>,
    private val creating: MutableState<Boolean>,
    private val api: CrmApi,
    private val page: MutableState<Int>,
    private val result: MutableState<CrmApi.PlanPage?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val onUnauthorized: () -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        Row {
            // `remember` keeps one `ResetCarryAction` across recompositions, holding the first
            // `carryFrom` and `creating` holders it saw.
            val resetCarryFrom = remember {
                ResetCarryAction(carryFrom, creating)
            }
            // While `busy` is true both buttons are disabled, so a new plan cannot start during a
            // refresh or other busy work.
            Button(onClick = resetCarryFrom, enabled = !busy.value) { Text("+ 计划") }
            // A new `RefreshPlansAction` is built on each recomposition and reads the state
            // holders when it is clicked.
            TextButton(
                onClick = RefreshPlansAction(
                    api, page, result, scope, busy, error, message, onUnauthorized,
                ),
                enabled = !busy.value,
            ) {
                Text("刷新")
            }
        }
    }

}
