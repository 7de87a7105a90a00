/*
 * Turns the return button into a plain () -> Unit click handler. The constructor holds the same
 * state holders, API client, task id and unauthorized callback as ApproveReportAction. Each click
 * passes them to runAction with its own fixed action name.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope

/**
 * 「退回」按钮 action 类。
 *
 * 参数与 [ApproveReportAction] 一致，差异仅在动作为 review-return。
 */
internal class ReturnReportAction(
    private val scope: CoroutineScope,
    private val detail: MutableState<CrmApi.TaskDetail?>,
    private val error: MutableState<String?>,
    private val resultText: MutableState<String>,
    private val reportSummary: MutableState<String>,
    private val reportNext: MutableState<String>,
    private val reportProgress: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val info: MutableState<String?>,
    private val draft: PersistentDraft,
    private val api: CrmApi,
    private val taskId: String,
    private val files: MutableState<List<SelectedTaskFile>>,
    private val reportRisks: MutableState<String>,
    private val onUnauthorized: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Arguments bind by position, and four of them are MutableState<String>, so a reordering
        // would compile but send one field's value to another. Only "review-return" differs from
        // the approve call.
        runAction(
            scope,
            detail,
            error,
            resultText,
            reportSummary,
            reportNext,
            reportProgress,
            busy,
            info,
            draft,
            api,
            taskId,
            files,
            reportRisks,
            onUnauthorized,
            "review-return",
        )
    }
}
