/*
 * Turns the save-changes button into a plain () -> Unit handler. The constructor holds the edit
 * form's fields, attachment list, editing flag, busy, error and info holders, the API client and
 * the task id. Each click passes all of them to saveEdit.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope

/**
 * 「保存修改」按钮 action。
 *
 * 把所需的状态与参数打包成构造参数；invoke 转发给 [saveEdit]。
 */
internal class SaveEditAction(
    private val scope: CoroutineScope,
    private val detail: MutableState<CrmApi.TaskDetail?>,
    private val editTitle: MutableState<String>,
    private val editDueDate: MutableState<String>,
    private val editProblem: MutableState<String>,
    private val editNextAction: MutableState<String>,
    private val editResult: MutableState<String>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val info: MutableState<String?>,
    private val api: CrmApi,
    private val taskId: String,
    private val editFiles: MutableState<List<SelectedTaskFile>>,
    private val editing: MutableState<Boolean>,
    private val onUnauthorized: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Five of these arguments (title, due date, problem, next action, result) are
        // MutableState<String>. Because they bind by position, a swap would still compile.
        saveEdit(
            scope,
            detail,
            editTitle,
            editDueDate,
            editProblem,
            editNextAction,
            editResult,
            error,
            busy,
            info,
            api,
            taskId,
            editFiles,
            editing,
            onUnauthorized,
        )
    }
}
