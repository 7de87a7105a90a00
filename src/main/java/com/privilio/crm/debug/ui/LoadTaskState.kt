/*
 * Fetches the task, then the current user, then the assignable users, one after another, and
 * returns the three as a Triple.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

suspend fun loadTaskState(
    api: CrmApi,
    taskId: String
): Triple<CrmApi.TaskDetail, CrmApi.CurrentUser, List<CrmApi.AssignableUser>> {
    return Triple(
        api.getTask(taskId),
        api.currentUser(),
        api.listAssignableUsers()
    )
}
