/*
 * Fetches the task again by id after an edit is saved.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

internal suspend fun reloadTaskAfterSave(api: CrmApi, taskId: String): CrmApi.TaskDetail =
    api.getTask(taskId)
