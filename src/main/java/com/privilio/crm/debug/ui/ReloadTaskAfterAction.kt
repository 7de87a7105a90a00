/*
 * Fetches the task again by id after an action has run.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

internal suspend fun reloadTaskAfterAction(api: CrmApi, taskId: String): CrmApi.TaskDetail =
    api.getTask(taskId)
