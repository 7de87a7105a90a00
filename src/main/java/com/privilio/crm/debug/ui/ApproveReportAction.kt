/*
 * Turns the approve button into a plain () -> Unit click handler. The constructor holds the
 * screen's state holders, the API client, the task id and the unauthorized callback, and each
 * click passes all of them to runAction under a fixed action name.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope

/**
 * 「审批通过」按钮 action 类。
 *
 * 点击后转发给 [runAction]，动作为 review-approve。
 */
internal class ApproveReportAction(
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
        // Arguments bind by position, and four of them are MutableState<String>, so swapping two
        // would still compile but mix up form fields. Only "review-approve" differs from
        // ReturnReportAction.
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
            "review-approve",
        )
    }
}
