/*
 * Fetches the task again by id after a transfer completes.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

internal suspend fun reloadTaskAfterTransfer(api: CrmApi, taskId: String): CrmApi.TaskDetail =
    api.getTask(taskId)
