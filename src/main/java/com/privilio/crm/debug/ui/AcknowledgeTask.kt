/*
 * Acknowledges a task's notice, then returns the freshly fetched task.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

suspend fun acknowledgeTask(
    api: CrmApi,
    taskId: String,
    record: CrmApi.TaskDetail
): CrmApi.TaskDetail {
    // Throws before any request is sent when the held record has no revision.
    api.workAction(
        "tasks",
        taskId,
        "acknowledge-notice",
        record.revision!!
    )
    return api.getTask(taskId)
}
